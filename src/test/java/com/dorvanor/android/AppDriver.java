package com.dorvanor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import apiserver.ApiServer;

import com.dorvanor.android.activity.FirstActivity;

/**
 * Drives the app as the phone would: launches FirstActivity, starts every activity the app asks
 * for, hands results back to the activity that asked, and runs the main looper while the
 * network threads answer.
 */
public class AppDriver {

    /**
     * Shared by every driver in the JVM; stays null while server.url is set.
     */
    private static ApiServer server;

    /** The replacement server, started once per test JVM; a -Dserver.url points elsewhere. */
    public static synchronized String serverUrl() {
        String url = System.getProperty("server.url");
        if (url != null && !url.isEmpty()) {
            return url;
        }
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port; baseUrl() reports the one chosen.
                server = ApiServer.start(0);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
        return server.baseUrl();
    }

    public static ApiServer server() {
        // Starts the server if needed. The result is null when server.url points elsewhere, so
        // lastSmsCode and userByPhone cannot be used then.
        serverUrl();
        return server;
    }

    /**
     * Makes the phone as after a new install: the settings and the stored user are emptied
     * (the app keeps them in singletons that live as long as the test JVM) and nobody is logged in.
     */
    public static void freshInstall() {
        try {
            // The private field is read by name; renaming it in SettingManager breaks every test.
            java.lang.reflect.Field field = com.dorvanor.android.utils.SettingManager.class.getDeclaredField("mSharedPreferences");
            field.setAccessible(true);
            ((android.content.SharedPreferences) field.get(com.dorvanor.android.utils.SettingManager.getInstance())).edit().clear().commit();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        com.dorvanor.android.userinfo.UserInfo.getInstance().logout(RuntimeEnvironment.getApplication());
    }

    /** A later start: the guide has been seen and nobody is logged in. */
    public static void guideSeen() {
        freshInstall();
        // Cleared first, so the guide flag is the only setting left.
        com.dorvanor.android.utils.SettingManager.getInstance().setShowNewfeatureGuide();
    }

    /**
     * One started activity. parent is the activity that was on top when it was started, and
     * requestCode is -1 when no result was asked for.
     */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Intent intent;
        Activity parent;
        int requestCode = -1;
    }

    private final List<Entry> stack = new ArrayList<>();

    /** Starts the app the way the launcher does and follows the screens it opens. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(RuntimeEnvironment.getApplication(), FirstActivity.class);
        start(intent, null);
        settle();
        return top();
    }

    private void start(Intent intent, Activity parent) {
        // CLEAR_TASK destroys every entry, newest first, before the new activity is built.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                destroy(stack.remove(stack.size() - 1));
            }
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // CLEAR_TOP looks for the newest entry of the target class and destroys it and
            // everything above it. A new instance is always built afterwards. If no entry matches,
            // nothing is removed.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    while (stack.size() > i) {
                        destroy(stack.remove(stack.size() - 1));
                    }
                    break;
                }
            }
        }
        Entry entry = new Entry();
        entry.intent = intent;
        entry.parent = parent;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            entry.controller = Robolectric.buildActivity(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        stack.add(entry);
        entry.controller.setup();
    }

    private void destroy(Entry entry) {
        Activity activity = entry.controller.get();
        // An entry can come here twice (finished and also cleared), so the lifecycle is not run
        // again on a destroyed activity.
        if (!activity.isDestroyed()) {
            entry.controller.pause().stop().destroy();
        }
    }

    /** Runs queued work, opens requested activities and closes finished ones until nothing changes. */
    public void settle() {
        org.robolectric.shadows.ShadowApplication instrumentation = shadowOf(RuntimeEnvironment.getApplication());
        boolean changed = true;
        // At most 50 rounds, so an app that keeps opening screens cannot hang the test. Reaching
        // the limit raises no error.
        for (int round = 0; changed && round < 50; round++) {
            changed = false;
            // Posted main-thread work runs first; it may start or finish activities.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = instrumentation.getNextStartedActivity()) != null) {
                // Intents with no explicit component (implicit ones) are dropped, not opened.
                if (next.getComponent() == null) {
                    continue;
                }
                // Read before start(): afterwards top() is the new activity, whose queue does not
                // hold this request.
                int requestCode = requestCodeOf(next);
                start(next, top());
                stack.get(stack.size() - 1).requestCode = requestCode;
                changed = true;
            }
            // Walks from the top, so removing index i does not shift entries not yet visited.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry entry = stack.get(i);
                Activity activity = entry.controller.get();
                if (activity.isFinishing()) {
                    stack.remove(i);
                    destroy(entry);
                    // The result goes back only to an activity that started this one for a result.
                    if (entry.parent != null && entry.requestCode >= 0) {
                        shadowOf(entry.parent).internalCallDispatchActivityResult(null, entry.requestCode,
                                shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    }
                    changed = true;
                }
            }
        }
    }

    /** Settles repeatedly, letting network threads answer, until the condition holds (or fails after 10 s). */
    public void waitUntil(Callable<Boolean> condition) {
        // This is a wall-clock deadline, because network threads run in real time and ignore the
        // looper clock.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                settle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in time; screen: " + describe());
                }
                // Real sleep, giving network threads time to answer between settles.
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until a view with this text is shown, and returns it. */
    public View waitForText(final String text) {
        // An array, because the anonymous class can only capture an effectively final local.
        final View[] found = new View[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = findText(text);
                return found[0] != null;
            }
        });
        return found[0];
    }

    public Activity top() {
        // Skips activities that are finishing but not yet removed by settle. Returns null when
        // every activity is finishing or the stack is empty.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).controller.get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    public int size() {
        return stack.size();
    }

    /** The fragment shown by the top activity, if it hosts one. */
    public Fragment fragment() {
        Activity activity = top();
        if (activity instanceof FragmentActivity) {
            // Null when the top activity is not a FragmentActivity or nothing sits in
            // content_frame.
            return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        }
        return null;
    }

    public void pressBack() {
        top().onBackPressed();
        settle();
    }

    public void click(View view) {
        view.performClick();
        settle();
    }

    /** Clicks the shown view with this id (pages of a pager may hold hidden ones too). */
    public void click(int id) {
        View view = find(id);
        if (view == null) {
            throw new AssertionError("no view " + id + " shown: " + describe());
        }
        click(view);
    }

    public View find(int id) {
        return find(top().getWindow().getDecorView(), id);
    }

    private static View find(View view, int id) {
        // An invisible or gone view hides its whole subtree. The search is depth-first and returns
        // the first match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void clickText(String text) {
        View view = findText(text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on screen: " + describe());
        }
        click(view);
    }

    public void type(int id, String text) {
        ((TextView) find(id)).setText(text);
    }

    public View findText(String text) {
        Activity activity = top();
        return activity == null ? null : findText(activity.getWindow().getDecorView(), text);
    }

    /** The first shown TextView under this view (which may be null) with exactly this text, or null. */
    public static View findText(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Whole-text exact match: no trimming, no substring.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Texts the user sees on the top screen, in view order. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        Activity activity = top();
        if (activity != null) {
            collect(activity.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out, so list positions count only visible labels; nearbyAfter
            // relies on this.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public String describe() {
        Activity activity = top();
        Fragment fragment = fragment();
        return (activity == null ? "no activity" : activity.getClass().getSimpleName())
                + (fragment == null ? "" : " / " + fragment.getClass().getSimpleName())
                + " " + visibleTexts();
    }

    /** A phone number no account has yet. */
    public static String newPhone() {
        // nanoTime/1000 is microseconds, and the last 8 digits are zero-padded. For example,
        // 12345678901 µs gives "13845678901". The value repeats every 100 s, and two calls within
        // one microsecond give the same number.
        return "138" + String.format("%08d", (System.nanoTime() / 1000) % 100000000L);
    }

    /** Creates an account on the server over its HTTP API, as another phone would; returns the phone. */
    public static String registerOnServer(String phone, String password) {
        // The JSON is built by concatenation, so phone and password must hold no quotes or
        // backslashes.
        call("POST", "/SMS/issued/" + phone, null, "{\"phone\":\"" + phone + "\"}");
        call("POST", "/user/regist", null, "{\"phone\":\"" + phone + "\",\"password\":\"" + password + "\",\"code\":\""
                + server().lastSmsCode(phone) + "\"}");
        return phone;
    }

    /** Starts the app (guide already seen), logs in through the login screen and waits for the home screen. */
    public Activity loginAs(String phone, String password) {
        guideSeen();
        launch();
        clickText("登录");
        type(R.id.login_phone_et, phone);
        type(R.id.login_password_et, password);
        click(R.id.login_tv);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return top() instanceof com.dorvanor.android.activity.NewHomeActivity;
            }
        });
        return top();
    }

    /**
     * The request code this started intent was given (-1: not started for a result). Robolectric's
     * receiveResult looks it up by intent filter, which mixes up all intents of one activity class
     * (every TerminalActivity screen), so it is kept per started activity instead.
     */
    private int requestCodeOf(Intent intent) {
        Activity any = top();
        org.robolectric.shadows.ShadowActivity.IntentForResult started;
        // getNextStartedActivityForResult consumes entries. Those before the match are dropped,
        // and only the top activity's queue is searched.
        while (any != null && (started = shadowOf(any).getNextStartedActivityForResult()) != null) {
            // Compared by reference, so look-alike intents of one class are not confused.
            if (started.intent == intent) {
                return started.requestCode;
            }
        }
        return -1;
    }

    /**
     * Taps the view with this text after a user's pause. The app's double-tap guard
     * (utils/ClickUtil) ignores taps less than 500 ms after the last one, which it keeps in a
     * static field that outlives a test, while the phone's clock restarts with each test: a time
     * ahead of the clock is left from an earlier test and is cleared first.
     */
    public void clickTextAfterPause(String text) {
        try {
            java.lang.reflect.Field last = com.dorvanor.android.utils.ClickUtil.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            // A time ahead of this test's clock can only be left from an earlier test.
            if (last.getLong(null) > android.os.SystemClock.elapsedRealtime()) {
                last.setLong(null, 0L);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // 600 ms passes the 500 ms guard. Only the looper clock moves; there is no real wait.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        clickText(text);
    }

    /** Taps a bottom tab of the home screen by its label ("社区", "找办公", "消息", "我的"). */
    public void clickTab(String label) {
        View title = findText(label);
        if (title == null) {
            throw new AssertionError("no tab \"" + label + "\": " + describe());
        }
        // The label's parent is the clickable tab view.
        click((View) title.getParent());
    }

    /** Taps the list row (of any ListView or GridView shown) that holds this text. */
    public void clickRow(String text) {
        View view = findText(text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on screen: " + describe());
        }
        clickRowOf(view);
    }

    private void clickRowOf(View view) {
        View row = view;
        // Climbs to the direct child of the AdapterView, which is the row itself.
        while (row.getParent() instanceof View && !(row.getParent() instanceof android.widget.AdapterView)) {
            row = (View) row.getParent();
        }
        if (!(row.getParent() instanceof android.widget.AdapterView)) {
            throw new AssertionError("not in a list: " + view);
        }
        if (row.hasOnClickListeners()) {
            // The row handles its own taps, as some adapters set it up.
            click(row);
            return;
        }
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        // The item id comes from the adapter at the row's position, as a real tap would give.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** Taps the row holding this text in the dialog shown last (item pickers). */
    public void clickInDialog(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A dismissed latest dialog counts as no dialog.
        View view = dialog == null || !dialog.isShowing() ? null : findText(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no dialog with \"" + text + "\"");
        }
        if (view.hasOnClickListeners()) {
            click(view);
        } else {
            clickRowOf(view);
        }
    }

    /** The popup window shown last (list popups, pickers), or null. */
    public android.widget.PopupWindow popup() {
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    /** Taps the row holding this text in the popup window shown last. */
    public void clickInPopup(String text) {
        android.widget.PopupWindow popup = popup();
        View view = popup == null ? null : findText(popup.getContentView(), text);
        if (view == null) {
            throw new AssertionError("no popup with \"" + text + "\"");
        }
        clickRowOf(view);
    }

    /**
     * Gives the top activity's window the focus, as the phone does once the window is shown
     * (Robolectric's setup() does not; CropImageActivity lays out its crop frame only then).
     */
    public void focusTop() {
        top().getWindow().getDecorView().dispatchWindowFocusChanged(true);
        settle();
    }

    /** Calls the server's HTTP API as another phone would (token may be null); returns the reply body. */
    public static String call(String method, String path, String token, String body) {
        try {
            // serverUrl() may start the local server or use server.url.
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(serverUrl() + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            if (token != null) {
                connection.setRequestProperty("token", token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(body.getBytes("UTF-8"));
            }
            // The "\A" delimiter makes next() return the whole stream, and an empty body gives "".
            // A non-2xx status makes getInputStream throw, which is wrapped.
            java.util.Scanner scanner = new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Logs in over the server's HTTP API (POST /user/login), as another phone would; returns the token. */
    public static String tokenOf(String phone, String password) {
        String reply = call("POST", "/user/login", null, "{\"username\":\"" + phone + "\",\"password\":\"" + password + "\"}");
        // The reply must have the shape {"data":{"token":...}}.
        return com.google.gson.JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("data").get("token").getAsString();
    }

    /** Taps item i of the list in the latest dialog (TTDialog menus). */
    public void clickDialogItem(int i) {
        android.widget.ListView list = (android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(R.id.teach_dialog_list_view);
        // The row view is built fresh from the adapter; both position and id are i.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        settle();
    }

    /** Presses the OK button of the latest dialog (TTDialog confirmations). */
    public void clickDialogOk() {
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.teach_dialog_ok_btn).performClick();
        settle();
    }

    /** Drags the list down from its top past the header, and lets go. */
    public static void pull(View view) {
        // Every event shares one timestamp. Down at y=10, then 15 moves in 40 px steps up to 600,
        // then up at 600.
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 600; y += 40) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 100, 600, 0));
    }

    /** The list row (a direct child of an AdapterView) on the top screen that shows this text. */
    public View rowWith(String text) {
        View v = findText(text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on screen: " + describe());
        }
        // The text must sit inside a list, else the climb runs off the view tree.
        while (!(v.getParent() instanceof android.widget.AdapterView)) {
            v = (View) v.getParent();
        }
        return v;
    }
}
