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

    private static ApiServer server;

    /** The replacement server, started once per test JVM; a -Dserver.url points elsewhere. */
    public static synchronized String serverUrl() {
        String url = System.getProperty("server.url");
        if (url != null && !url.isEmpty()) {
            return url;
        }
        if (server == null) {
            try {
                server = ApiServer.start(0);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
        return server.baseUrl();
    }

    public static ApiServer server() {
        serverUrl();
        return server;
    }

    /**
     * Makes the phone as after a new install: the settings and the stored user are emptied
     * (the app keeps them in singletons that live as long as the test JVM) and nobody is logged in.
     */
    public static void freshInstall() {
        try {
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
        com.dorvanor.android.utils.SettingManager.getInstance().setShowNewfeatureGuide();
    }

    private static class Entry {
        ActivityController<? extends Activity> controller;
        Intent intent;
        Activity parent;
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
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                destroy(stack.remove(stack.size() - 1));
            }
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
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
        if (!activity.isDestroyed()) {
            entry.controller.pause().stop().destroy();
        }
    }

    /** Runs queued work, opens requested activities and closes finished ones until nothing changes. */
    public void settle() {
        org.robolectric.shadows.ShadowApplication instrumentation = shadowOf(RuntimeEnvironment.getApplication());
        boolean changed = true;
        for (int round = 0; changed && round < 50; round++) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = instrumentation.getNextStartedActivity()) != null) {
                if (next.getComponent() == null) {
                    continue;
                }
                start(next, top());
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry entry = stack.get(i);
                Activity activity = entry.controller.get();
                if (activity.isFinishing()) {
                    stack.remove(i);
                    destroy(entry);
                    if (entry.parent != null) {
                        try {
                            shadowOf(entry.parent).receiveResult(entry.intent, shadowOf(activity).getResultCode(),
                                    shadowOf(activity).getResultIntent());
                        } catch (RuntimeException e) {
                            // Not started for a result: nothing to hand back.
                        }
                    }
                    changed = true;
                }
            }
        }
    }

    /** Settles repeatedly, letting network threads answer, until the condition holds (or fails after 10 s). */
    public void waitUntil(Callable<Boolean> condition) {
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

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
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
        return "138" + String.format("%08d", (System.nanoTime() / 1000) % 100000000L);
    }

    /** Creates an account on the server over its HTTP API, as another phone would; returns the phone. */
    public static String registerOnServer(String phone, String password) {
        post("/SMS/issued/" + phone, "{\"phone\":\"" + phone + "\"}");
        post("/user/regist", "{\"phone\":\"" + phone + "\",\"password\":\"" + password + "\",\"code\":\""
                + server().lastSmsCode(phone) + "\"}");
        return phone;
    }

    private static String post(String path, String body) {
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(serverUrl() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.getOutputStream().write(body.getBytes("UTF-8"));
            java.util.Scanner scanner = new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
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

    /** Calls the server's HTTP API as another phone would (token may be null); returns the reply body. */
    public static String call(String method, String path, String token, String body) {
        try {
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
            java.util.Scanner scanner = new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Logs in over the server's HTTP API (POST /user/login), as another phone would; returns the token. */
    public static String tokenOf(String phone, String password) {
        String reply = call("POST", "/user/login", null, "{\"username\":\"" + phone + "\",\"password\":\"" + password + "\"}");
        return com.google.gson.JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("data").get("token").getAsString();
    }

    /**
     * Selects a tab of the home screen by its label. Robolectric's TabHost stand-in puts the
     * indicators into the TabHost itself and gives them no click handling, so the tab is selected
     * as a tap on the indicator would: TabHost.setCurrentTab(its index).
     */
    public void clickTab(String label) {
        View text = findText(label);
        if (text == null) {
            throw new AssertionError("no tab \"" + label + "\": " + describe());
        }
        View indicator = (View) text.getParent();
        ViewGroup parent = (ViewGroup) indicator.getParent();
        int index = 0;
        for (int i = 0; i < parent.indexOfChild(indicator); i++) {
            if (parent.getChildAt(i).getClass() == indicator.getClass()) {
                index++;
            }
        }
        while (!(parent instanceof android.widget.TabHost)) {
            parent = (ViewGroup) parent.getParent();
        }
        ((android.widget.TabHost) parent).setCurrentTab(index);
        settle();
    }

    /** Taps item i of the list in the latest dialog (TTDialog menus). */
    public void clickDialogItem(int i) {
        android.widget.ListView list = (android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(R.id.teach_dialog_list_view);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        settle();
    }

    /** Presses the OK button of the latest dialog (TTDialog confirmations). */
    public void clickDialogOk() {
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.teach_dialog_ok_btn).performClick();
        settle();
    }

    /** The list row (a direct child of an AdapterView) on the top screen that shows this text. */
    public View rowWith(String text) {
        View v = findText(text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on screen: " + describe());
        }
        while (!(v.getParent() instanceof android.widget.AdapterView)) {
            v = (View) v.getParent();
        }
        return v;
    }
}
