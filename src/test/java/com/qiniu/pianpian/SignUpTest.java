/*
 * Tests sign-up and password reset against the server replacement. The success paths fetch a code,
 * read the same code from SERVER.smsCode, submit, and wait for the screen to close. Then they
 * check the saved customer and the credentials the server holds. The check paths submit one faulty
 * form after another, each fixing the previous fault, so each toast names the next validation in
 * the screen's order. They then confirm that no request reached the server.
 */
package com.qiniu.pianpian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.qiniu.pianpian.app.MyApplication;
import com.qiniu.pianpian.ui.activity.ForgetPwdActivity;
import com.qiniu.pianpian.ui.activity.RegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Sign-up and password reset (ForgetPwdActivity: nothing in the app starts it; started by intent here). */
public class SignUpTest extends AppTestCase {

    @Test
    public void signUpSavesCustomer() throws Exception {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String mobile = newMobile();
        // getCode returns once the code-sent toast shows and the get-code button is disabled.
        getCode(a, mobile);
        submit(a, R.id.password_input_again_box, mobile, SERVER.smsCode(mobile), "secret1", "secret1");
        waitFor(a::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // customerId looks up the id stored for this mobile and password, which must match the
        // customer the app saved.
        assertEquals(SERVER.customerId(mobile, "secret1"), MyApplication.getLoginUser().getId());
    }

    @Test
    public void signUpChecksSendNothing() throws Exception {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String mobile = newMobile();
        // Each later submit fixes the previous fault, so the toasts follow the screen's check
        // order: fields, code fetched, code value, passwords, mobile.
        submit(a, R.id.password_input_again_box, mobile, "", "secret1", "secret1");
        assertEquals("请输入注册信息", ShadowToast.getTextOfLatestToast());
        submit(a, R.id.password_input_again_box, mobile, "123456", "secret1", "secret1");
        assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast());
        getCode(a, mobile);
        String code = SERVER.smsCode(mobile);
        submit(a, R.id.password_input_again_box, mobile, wrong(code), "secret1", "secret1");
        assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
        submit(a, R.id.password_input_again_box, mobile, code, "secret1", "secret2");
        assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
        // A fresh mobile differs from the one the code was fetched for.
        submit(a, R.id.password_input_again_box, newMobile(), code, "secret1", "secret1");
        assertEquals("请输入获取验证码的手机号码", ShadowToast.getTextOfLatestToast());
        // The pause gives any stray request time to be answered before assertNoRequest looks.
        Thread.sleep(300);
        assertNoRequest(a);
        assertNull(SERVER.customerId(mobile, "secret1"));
        assertNull(SERVER.customerId(mobile, "secret2"));
        // Failed checks leave no customer saved in the app.
        assertNull(MyApplication.getLoginUser());
    }

    @Test
    public void resetChangesPassword() throws Exception {
        String mobile = newMobile();
        // The customer is registered directly over HTTP with password secret1, so the reset has an
        // account to change.
        String id = register(mobile);
        ForgetPwdActivity a = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        // On this screen the repeat password box is password_input_box_2.
        getCode(a, mobile);
        submit(a, R.id.password_input_box_2, mobile, SERVER.smsCode(mobile), "newpass", "newpass");
        waitFor(a::isFinishing);
        assertEquals(id, SERVER.customerId(mobile, "newpass"));
        // A reset also saves the customer as the app's login.
        assertEquals(id, MyApplication.getLoginUser().getId());
    }

    @Test
    public void resetChecksSendNothing() throws Exception {
        String mobile = newMobile();
        String id = register(mobile);
        ForgetPwdActivity a = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        // An empty mobile is reported first, ahead of everything else.
        submit(a, R.id.password_input_box_2, "", "123456", "newpass", "newpass");
        assertEquals("请输入您的手机号码", ShadowToast.getTextOfLatestToast());
        submit(a, R.id.password_input_box_2, mobile, "123456", "newpass", "newpass");
        assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast());
        getCode(a, mobile);
        String code = SERVER.smsCode(mobile);
        submit(a, R.id.password_input_box_2, mobile, wrong(code), "newpass", "newpass");
        assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
        submit(a, R.id.password_input_box_2, mobile, code, "", "");
        assertEquals("请输入新密码", ShadowToast.getTextOfLatestToast());
        submit(a, R.id.password_input_box_2, mobile, code, "newpass", "newpass2");
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        assertNoRequest(a);
        // The old password still maps to the id, so no reset reached the server.
        assertEquals(id, SERVER.customerId(mobile, "secret1"));
    }

    /** A request sent would have answered by now: a toast or the screen closing. */
    private static void assertNoRequest(Activity a) throws Exception {
        // waitFor with a condition that is already true idles the looper once. An answer already
        // posted would change the latest toast or close the screen.
        String last = ShadowToast.getTextOfLatestToast();
        waitFor(() -> true);
        assertEquals(last, ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    private static String wrong(String code) {
        // Any code other than the real one works. "000000" maps to "111111", so the result never
        // equals the code.
        return code.equals("000000") ? "111111" : "000000";
    }
}
