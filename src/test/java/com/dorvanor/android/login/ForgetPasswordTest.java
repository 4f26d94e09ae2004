/*
 * Drives password recovery through the UI under Robolectric: a phone number goes in on
 * ForgetPasswordFragment, the SMS code is read back from AppDriver's server, and a new password is
 * set on ForgetPasswordVerifyFragment. One AppDriver per test carries the screen state between the
 * helpers. askCodeFor must run first, submit expects the verify screen, and logIn expects the
 * sign-in screen. The first test proves the new password works and the old one is refused. The
 * second checks refusals that leave the stored password unchanged.
 */
package com.dorvanor.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.dorvanor.android.AppDriver;
import com.dorvanor.android.R;
import com.dorvanor.android.activity.NewHomeActivity;
import com.dorvanor.android.view.EditTextWithClearButton;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own driver and no
     * screens are shared.
     */
    private final AppDriver driver = new AppDriver();

    /** First screen → 登录 → 忘记密码 → phone → 下一步. */
    private void askCodeFor(String phone) {
        AppDriver.guideSeen();
        driver.launch();
        driver.clickText("登录");
        driver.click(R.id.forget_password_tv);
        // describe() is the failure message, so landing on the wrong screen reports what the
        // driver actually sees.
        assertTrue(driver.describe(), driver.fragment() instanceof ForgetPasswordFragment);
        driver.type(R.id.register_phone_et, phone);
        // No wait follows the tap, so callers wait for the outcome themselves: either the verify
        // screen or a refusal toast.
        driver.clickText("下一步");
    }

    private void submit(String code, String password, String again) {
        driver.type(R.id.verify_et, code);
        driver.type(R.id.password, password);
        driver.type(R.id.password_verify, again);
        // All three fields are filled before the tap. The caller checks the result, which is a
        // toast or a change of screen.
        driver.clickTextAfterPause("完成");
    }

    private void logIn(String phone, String password) {
        driver.type(R.id.login_phone_et, phone);
        driver.type(R.id.login_password_et, password);
        driver.click(R.id.login_tv);
    }

    @Test
    public void newPasswordReplacesTheOldOne() {
        String phone = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        askCodeFor(phone);
        driver.waitUntil(() -> driver.fragment() instanceof ForgetPasswordVerifyFragment);

        // The clear button on the right of the password box empties it, then tells its listener.
        EditTextWithClearButton box = (EditTextWithClearButton) driver.find(R.id.password);
        // A one-element array lets the lambda record a value, since a captured local must be
        // effectively final.
        final boolean[] told = new boolean[1];
        // The listener stores whether the box was already empty when it ran, which shows the
        // clearing happens before the listener is told.
        box.setOnClearButtonClickListener(v -> told[0] = box.getText().length() == 0);
        box.setText("typo1234");
        long now = SystemClock.uptimeMillis();
        // x is the middle of the right compound padding, where the clear icon is drawn. For
        // example, width 300 and right padding 40 give x = 280.
        float x = box.getWidth() - box.getCompoundPaddingRight() / 2f;
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, box.getHeight() / 2f, 0));
        // The up event at the same point 50 ms after the down completes the tap on the icon.
        box.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, box.getHeight() / 2f, 0));
        assertEquals("", box.getText().toString());
        assertTrue(told[0]);

        // The code is the last SMS the server recorded for this phone, so no real message is
        // needed.
        submit(AppDriver.server().lastSmsCode(phone), "new456", "new456");
        driver.waitUntil(() -> driver.fragment() instanceof SignInFragment);
        assertEquals("找回密码成功", ShadowToast.getTextOfLatestToast());

        // The old password is tried first and its refusal toast is awaited, so the second login
        // also starts from the sign-in screen.
        logIn(phone, "abc123");
        driver.waitUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        logIn(phone, "new456");
        driver.waitUntil(() -> driver.top() instanceof NewHomeActivity);
    }

    @Test
    public void unknownPhoneMismatchAndWrongCodeAreRefused() {
        // This phone was never registered, so the server refuses it and the screen must stay put.
        askCodeFor(AppDriver.newPhone());
        driver.waitUntil(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(driver.fragment() instanceof ForgetPasswordFragment);

        String phone = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        // The same recovery screen is reused; typing replaces the unknown number.
        driver.type(R.id.register_phone_et, phone);
        driver.clickText("下一步");
        driver.waitUntil(() -> driver.fragment() instanceof ForgetPasswordVerifyFragment);
        String code = AppDriver.server().lastSmsCode(phone);

        submit(code, "new456", "new457");
        // This is asserted without waiting, so the mismatch toast must appear as soon as the tap
        // is handled.
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        // This picks a code sure to differ from the real one: "111111" when the sent code is
        // "000000", otherwise "000000".
        submit(code.equals("000000") ? "111111" : "000000", "new456", "new456");
        driver.waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(driver.fragment() instanceof ForgetPasswordVerifyFragment);
        // The server still holds the original password after both refusals.
        assertEquals("abc123", AppDriver.server().userByPhone(phone).get("password"));
    }
}
