package com.dorvanor.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.dorvanor.android.AppDriver;
import com.dorvanor.android.R;
import com.dorvanor.android.completeinfo.CompleteStepOneFragment;
import com.dorvanor.android.userinfo.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private final AppDriver driver = new AppDriver();

    /** From the first screen to the register form. */
    private void openRegister() {
        AppDriver.guideSeen();
        driver.launch();
        driver.clickText("注册");
        assertTrue(driver.describe(), driver.fragment() instanceof RegisterFragment);
    }

    private void submit(String phone, String password) {
        driver.type(R.id.register_phone_et, phone);
        driver.type(R.id.register_password_et, password);
        driver.clickText("下一步");
    }

    @Test
    public void registerWithCodeOpensCompleteProfile() {
        openRegister();
        String phone = AppDriver.newPhone();
        submit(phone, "abc123");
        driver.waitUntil(() -> driver.fragment() instanceof VerifyFragment);
        driver.type(R.id.verify_et, AppDriver.server().lastSmsCode(phone));
        driver.clickTextAfterPause("完成");
        driver.waitUntil(() -> driver.fragment() instanceof CompleteStepOneFragment);

        assertNotNull(AppDriver.server().userByPhone(phone));
        assertTrue(UserInfo.getInstance().isLogin());
        assertEquals(phone, UserInfo.getInstance().getCurrentPhone());
    }

    @Test
    public void formChecksStopBeforeAnyRequest() {
        openRegister();
        String phone = AppDriver.newPhone();
        // "abc12" has five characters, one short of six; "abc_123" has the right length but
        // contains an underscore.
        String[][] cases = {
                {"", "abc123", "请输入手机号码"},
                {"12345", "abc123", "手机号码格式不正确"},
                {phone, "", "请输入密码"},
                {phone, "abc12", "密码须为6到12位字母或数字"},
                {phone, "abc_123", "密码须为6到12位字母或数字"},
        };
        // Every case is submitted on the same form. The matching toast must show and the form must
        // stay in place.
        for (String[] c : cases) {
            submit(c[0], c[1]);
            assertEquals(c[0] + "/" + c[1], c[2], ShadowToast.getTextOfLatestToast());
            assertTrue(driver.fragment() instanceof RegisterFragment);
        }
        // No code was ever sent for the valid phone, so no case reached the server.
        assertNull(AppDriver.server().lastSmsCode(phone));
    }

    @Test
    public void registeredPhoneEmptyOrWrongCodeRefusedThenResentCodeWorks() {
        String taken = AppDriver.registerOnServer(AppDriver.newPhone(), "abc123");
        openRegister();
        submit(taken, "abc123");
        driver.waitUntil(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(driver.fragment() instanceof RegisterFragment);

        String phone = AppDriver.newPhone();
        submit(phone, "abc123");
        driver.waitUntil(() -> driver.fragment() instanceof VerifyFragment);
        // Done is tapped with the code box still empty.
        driver.clickTextAfterPause("完成");
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        String code = AppDriver.server().lastSmsCode(phone);
        // A wrong code that never equals the sent one.
        driver.type(R.id.verify_et, code.equals("000000") ? "111111" : "000000");
        driver.clickTextAfterPause("完成");
        driver.waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(driver.fragment() instanceof VerifyFragment);
        // A refused code registers nothing.
        assertNull(AppDriver.server().userByPhone(phone));

        // The resend link at the end of the tip asks for a new code, which then registers.
        TextView tip = (TextView) driver.find(R.id.verify_tip_tv);
        ((Spanned) tip.getText()).getSpans(0, tip.length(), ClickableSpan.class)[0].onClick(tip);
        // A new code on the server shows that the resend happened.
        driver.waitUntil(() -> !code.equals(AppDriver.server().lastSmsCode(phone)));
        driver.type(R.id.verify_et, AppDriver.server().lastSmsCode(phone));
        driver.clickTextAfterPause("完成");
        driver.waitUntil(() -> driver.fragment() instanceof CompleteStepOneFragment);
    }
}
