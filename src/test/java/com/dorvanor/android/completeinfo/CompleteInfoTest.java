/*
 * Registers a new phone through the app's screens, then drives the four profile-completion step
 * fragments and reads the user back from the replacement server's store. The first test walks all
 * steps, going back once on steps two and four to check that earlier picks survive a fresh
 * fragment. The second checks the phone, company and school validation toasts from both the
 * title-bar and bottom buttons. The third checks the nearby-community list shown after leaving the
 * picker, with and without a location given through system properties.
 */
package com.dorvanor.android.completeinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.dorvanor.android.AppDriver;
import com.dorvanor.android.R;
import com.dorvanor.android.activity.NewHomeActivity;

@RunWith(RobolectricTestRunner.class)
public class CompleteInfoTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own driver with
     * an empty activity stack.
     */
    private final AppDriver driver = new AppDriver();

    @Test
    public void newUserFillsTheFourStepsAndTheServerKeepsThem() {
        String phone = register();

        driver.type(R.id.name, "王小明");
        waitForListInDialog(R.id.city_layout, "上海");
        driver.clickInDialog("上海");
        driver.click(R.id.female);
        driver.click(R.id.industry_layout);
        driver.clickInDialog("金融");
        driver.clickText("下一步");

        waitFor(CompleteStepTwoFragment.class);
        driver.click(R.id.commnity_layout);
        waitFor(SelectCommunityFragment.class);
        driver.waitForText("中关村创业大街");
        driver.type(R.id.search_edit, "SOHO");
        // Searching filters the list. Waiting for the unfiltered entry to vanish makes sure the
        // filtered result, not the first list, is on screen before 望京SOHO is looked for.
        driver.waitUntil(() -> driver.findText("中关村创业大街") == null);
        driver.waitForText("望京SOHO");
        driver.clickRow("望京SOHO");
        waitFor(CompleteStepTwoFragment.class);
        driver.waitForText("望京SOHO");
        // A fresh step 2 keeps the community picked before.
        driver.pressBack();
        waitFor(CompleteStepOneFragment.class);
        driver.clickText("下一步");
        waitFor(CompleteStepTwoFragment.class);
        driver.clickText("下一步");

        waitFor(CompleteStepThirdFragment.class);
        driver.type(R.id.company, "星辰科技");
        driver.type(R.id.position, "工程师");
        // Month is 0-based: 2 means March, which the server check below reads back as 2014/03/01.
        pickDate(R.id.start_time_layout, 2014, 2, 1);
        // Marks the job as current, which the server stores as an endTime of -1 (asserted below).
        driver.click(R.id.until_now);
        driver.clickText("下一步");

        waitFor(CompleteStepFourFragment.class);
        driver.type(R.id.school, "清华大学");
        driver.type(R.id.major, "计算机");
        driver.type(R.id.degree, "本科");
        // Month 8 is September (2008/09/01), and month 6 below is July (2012/07/30).
        pickDate(R.id.start_time_layout, 2008, 8, 1);
        pickDate(R.id.end_time_layout, 2012, 6, 30);
        // A fresh step 4 keeps the dates picked before.
        driver.pressBack();
        waitFor(CompleteStepThirdFragment.class);
        driver.clickText("下一步");
        waitFor(CompleteStepFourFragment.class);
        driver.clickText("提交");

        // Submitting closes the whole flow, so the wait ends on the home activity.
        driver.waitUntil(() -> driver.top() instanceof NewHomeActivity);
        assertTrue(ShadowToast.showedToast("信息保存成功"));
        // Reads the record straight from the replacement server rather than through the app.
        Map<String, Object> user = AppDriver.server().userByPhone(phone);
        assertEquals("王小明", user.get("realName"));
        assertEquals(2L, user.get("city"));
        assertEquals(true, user.get("sex"));
        assertEquals("金融", user.get("interestCareer"));
        assertEquals(2L, user.get("communityId"));
        Map<?, ?> job = (Map<?, ?>) ((List<?>) user.get("careerInfo")).get(0);
        assertEquals("星辰科技", job.get("company"));
        assertEquals("工程师", job.get("position"));
        // date() formats in the JVM's default time zone, so the stored millis are compared as a
        // local calendar day.
        assertEquals("2014/03/01", date((Long) job.get("startTime")));
        assertEquals(-1L, job.get("endTime"));
        Map<?, ?> school = (Map<?, ?>) ((List<?>) user.get("educationInfo")).get(0);
        assertEquals("清华大学", school.get("college"));
        assertEquals("计算机", school.get("major"));
        assertEquals("本科", school.get("degree"));
        assertEquals("2008/09/01", date((Long) school.get("startTime")));
        assertEquals("2012/07/30", date((Long) school.get("endTime")));
    }

    @Test
    public void stepsStopOnAWrongPhoneAMissingCompanyOrAMissingSchoolFromEitherButton() {
        String phone = register();
        // A five-digit number fails the phone format check and leaves the user on step one.
        driver.type(R.id.mobile, "12345");
        driver.clickText("下一步");
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.fragment() instanceof CompleteStepOneFragment);
        // Clearing the field lets step one pass, so an empty phone is accepted.
        driver.type(R.id.mobile, "");
        driver.clickText("下一步");
        waitFor(CompleteStepTwoFragment.class);
        driver.clickText("下一步");

        waitFor(CompleteStepThirdFragment.class);
        driver.type(R.id.position, "工程师");
        driver.clickText("下一步");
        assertEquals("请填写公司名称", ShadowToast.getTextOfLatestToast());
        // The bottom button must also refuse to leave step three while the company is empty.
        driver.click(R.id.next_btn);
        assertTrue(driver.fragment() instanceof CompleteStepThirdFragment);
        driver.type(R.id.company, "星辰科技");
        driver.clickText("下一步");

        waitFor(CompleteStepFourFragment.class);
        driver.type(R.id.major, "计算机");
        driver.clickText("提交");
        driver.settle();
        assertEquals("请填写学校名称", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.fragment() instanceof CompleteStepFourFragment);
        // Nothing has been saved yet: careerInfo on the server is still empty, so both checks run
        // before any upload.
        assertTrue(((List<?>) AppDriver.server().userByPhone(phone).get("careerInfo")).isEmpty());

        // The bottom 提交 checks the school too, then saves and closes the flow like the title bar's.
        ShadowToast.reset();
        driver.click(R.id.next_btn);
        assertEquals("请填写学校名称", ShadowToast.getTextOfLatestToast());
        driver.type(R.id.school, "清华大学");
        driver.click(R.id.next_btn);
        driver.waitUntil(() -> driver.top() instanceof NewHomeActivity);
        // The job is saved only once the school is filled in.
        assertEquals("星辰科技", ((Map<?, ?>) ((List<?>) AppDriver.server().userByPhone(phone).get("careerInfo")).get(0)).get("company"));
    }

    @Test
    public void leavingThePickerListsNearbyCommunitiesNearestFirst() {
        register();
        driver.clickText("下一步");
        waitFor(CompleteStepTwoFragment.class);
        driver.click(R.id.commnity_layout);
        waitFor(SelectCommunityFragment.class);
        driver.pressBack();
        driver.waitForText("附近的社区");
        // With no location set, a 定位失败 toast is shown, and the list is ready once 张江科学城 is the
        // third name (index 2), with 中关村创业大街 first.
        driver.waitUntil(() -> "张江科学城".equals(nearbyAfter(2)));
        assertEquals("定位失败", ShadowToast.getTextOfLatestToast());
        assertEquals("中关村创业大街", nearbyAfter(0));

        // Sets a position through system properties, cleared in finally so they cannot reach later
        // tests in the same JVM. With this position, 张江科学城 moves to the top of the list.
        System.setProperty("location.latitude", "31.2");
        System.setProperty("location.longitude", "121.6");
        try {
            driver.click(R.id.commnity_layout);
            waitFor(SelectCommunityFragment.class);
            driver.pressBack();
            driver.waitUntil(() -> "张江科学城".equals(nearbyAfter(0)));
        } finally {
            System.clearProperty("location.latitude");
            System.clearProperty("location.longitude");
        }
        // Tapping a nearby row puts its name into the name view.
        driver.clickRow("张江科学城");
        assertEquals("张江科学城", ((TextView) driver.find(R.id.name)).getText().toString());
    }

    /** The i-th community name under the "附近的社区" title, or null. */
    private String nearbyAfter(int i) {
        List<String> texts = driver.visibleTexts();
        int title = texts.indexOf("附近的社区");
        // Example: texts [..., "附近的社区", "A", "B", "C"] with the title at 5 and i = 2 give index 8,
        // "C". A missing title or a short list gives null, so waitUntil keeps polling instead of
        // throwing.
        return title < 0 || title + 1 + i >= texts.size() ? null : texts.get(title + 1 + i);
    }

    /** Registers a new phone through FirstFragment, RegisterFragment and VerifyFragment; ends on step 1. */
    private String register() {
        String phone = AppDriver.newPhone();
        // With the guide marked as seen, launch lands on the first fragment, where 注册 is shown.
        AppDriver.guideSeen();
        driver.launch();
        driver.clickText("注册");
        driver.type(R.id.register_phone_et, phone);
        driver.type(R.id.register_password_et, "abc123");
        driver.clickText("下一步");
        // The verify screen appears only after the server answers, so the code field is polled
        // for.
        driver.waitUntil(() -> driver.find(R.id.verify_et) != null);
        // Uses the code the replacement server issued for this phone.
        driver.type(R.id.verify_et, AppDriver.server().lastSmsCode(phone));
        // Typing the code takes a while: the screen ignores taps within 500 ms of the last one.
        driver.clickTextAfterPause("完成");
        waitFor(CompleteStepOneFragment.class);
        return phone;
    }

    private void waitFor(final Class<?> fragment) {
        // fragment() may be null, and isInstance(null) is false, so the wait simply continues.
        driver.waitUntil(() -> fragment.isInstance(driver.fragment()));
    }

    /** Taps the row until its list dialog shows this item (the list may still be loading). */
    private void waitForListInDialog(final int row, final String item) {
        driver.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The latest dialog may be an older one that is no longer showing, hence the
                // isShowing check before looking for the item.
                if (dialog != null && dialog.isShowing() && AppDriver.findText(dialog.getWindow().getDecorView(), item) != null) {
                    return true;
                }
                // Each failed check taps the row again, opening a fresh dialog in case the list
                // has loaded since the last tap.
                driver.click(row);
                return false;
            }
        });
    }

    /** Opens the date picker behind this row, sets the date (month 0-based) and confirms. */
    private void pickDate(int row, int year, int month, int day) {
        driver.click(row);
        // Assumes the row's click opened a DatePickerDialog as the latest dialog.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.getDatePicker().updateDate(year, month, day);
        // The positive button confirms the date, and the settle then lets the fragment show it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
    }

    private static String date(long millis) {
        return new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date(millis));
    }
}
