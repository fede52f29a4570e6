/*
 * Robolectric tests for the account screens against the stub server: register, login, forgotten
 * and reset password, password change, and user settings with logout. The helpers type into
 * EditTexts, click, and wait until the latest dialog shows an expected text, since checks and
 * server replies arrive asynchronously. login() also waits for the bound service before clicking.
 * Results are checked through the UI, straight through the API via RetrofitSingleton, and through
 * what SharedPreferencesUtil holds after login or logout. The last test sets
 * BaseApplication.HOST_CURRENT and puts it back in a finally block.
 */
package com.calvavik.modules.user;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.calvavik.AppStart;
import com.calvavik.R;
import com.calvavik.TestSupport;
import com.calvavik.base.BaseApplication;
import com.calvavik.common.RetrofitSingleton;
import com.calvavik.component.utils.ACache;
import com.calvavik.component.utils.Helper;
import com.calvavik.component.utils.SharedPreferencesUtil;
import com.calvavik.modules.oldtime.OldTimeActivity;
import com.calvavik.modules.oldtime.fragment.OldTimePrivateFragment;
import com.calvavik.service.OTService;
import com.calvavik.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.calvavik.TestSupport.clickDialogOk;
import static com.calvavik.TestSupport.dialogText;
import static com.calvavik.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, register, forgotten password, change password and user settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String EMAIL = "ann@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.bindService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // A null intent is passed for screens that need no extras.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks a view and waits for the dialog it leads to. */
    private static void click(Activity activity, int id, String dialog) {
        activity.findViewById(id).performClick();
        // Polls rather than asserting at once, because the dialog may appear only after a server
        // reply.
        idleUntil(() -> dialog.equals(dialogText()));
    }

    private LoginActivity login(String account, String password) {
        LoginActivity activity = start(LoginActivity.class, null);
        // Login goes through the bound service, so the click waits until otService is set.
        idleUntil(() -> activity.otService != null);
        type(activity, R.id.account, account);
        type(activity, R.id.password, password);
        activity.findViewById(R.id.login).performClick();
        return activity;
    }

    @Test
    public void registerWithEmailedCode() {
        RegisterActivity activity = start(RegisterActivity.class, null);
        type(activity, R.id.account, EMAIL);
        // Asking for a code makes the stub server mail one, which codeFor then hands to the test.
        click(activity, R.id.getCode, activity.getString(R.string.tip_email_send_success));
        type(activity, R.id.code, server.codeFor(EMAIL));
        type(activity, R.id.password, "secret1");
        activity.findViewById(R.id.register).performClick();
        clickDialogOk("注册成功，请牢记您的账号和密码！");
        assertTrue(activity.isFinishing());
        // Confirms the account exists by logging in through the API with the MD5 of the password
        // and OTService.LOGIN_TYPE.
        TestSupport.ok(RetrofitSingleton.getApiService().userLogin(EMAIL, Helper.md5("secret1"), OTService.LOGIN_TYPE));
    }

    @Test
    public void registerChecksEmailCodeAndPassword() {
        RegisterActivity activity = start(RegisterActivity.class, null);
        // Checks run in this order: empty email, bad email format, missing code, missing password,
        // then password format.
        click(activity, R.id.getCode, "请填写邮箱账号！");
        type(activity, R.id.account, "ann@example");
        click(activity, R.id.getCode, "邮箱格式不正确！");
        click(activity, R.id.register, "请填写验证码！");
        type(activity, R.id.code, "123456");
        click(activity, R.id.register, "请填写密码！");
        // Five characters fails the 6 to 18 length rule stated in the message, and secret#1 fails
        // it through the special character.
        type(activity, R.id.password, "12345");
        click(activity, R.id.register, "密码格式不正确！（6-18位，非特殊字符）");
        type(activity, R.id.password, "secret#1");
        click(activity, R.id.register, "密码格式不正确！（6-18位，非特殊字符）");
        type(activity, R.id.password, "secret1");
        // A well-formed form passes every local check and reaches the server, which rejects the
        // made-up code.
        click(activity, R.id.register, "验证码错误");
    }

    @Test
    public void loginStoresUserAndReturns321() {
        int id = TestSupport.signUp(server, EMAIL, "secret1");
        LoginActivity activity = login(EMAIL, "secret1");
        idleUntil(activity::isFinishing);
        // A successful login finishes with RESULT_LOGIN_SUCCESS_CODE and stores the user id and
        // the typed password.
        assertEquals(LoginActivity.RESULT_LOGIN_SUCCESS_CODE, shadowOf(activity).getResultCode());
        assertEquals(id, SharedPreferencesUtil.getUserId());
        assertEquals("secret1", SharedPreferencesUtil.getPassword());

        LoginActivity again = start(LoginActivity.class, null);
        // The next login screen is prefilled with the stored account.
        assertEquals(EMAIL, ((EditText) again.findViewById(R.id.account)).getText().toString());
        again.findViewById(R.id.register).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        again.findViewById(R.id.forget).performClick();
        assertEquals(PasswordForgetActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginChecksAndWrongPassword() {
        TestSupport.signUp(server, EMAIL, "secret1");
        // Empty fields and a password with a special character are rejected locally, with their
        // dialog shown right after the click.
        login("", "secret1");
        assertEquals("请填写账号!", dialogText());
        login(EMAIL, "");
        assertEquals("请填写密码!", dialogText());
        login(EMAIL, "secret!");
        assertEquals("密码格式错误!", dialogText());
        // A well-formed wrong password reaches the server, and the screen then stays open with no
        // user id stored.
        LoginActivity activity = login(EMAIL, "secret2");
        idleUntil(() -> "账号或密码错误".equals(dialogText()));
        assertTrue(!activity.isFinishing() && SharedPreferencesUtil.getUserId() == 0);
    }

    @Test
    public void forgottenPasswordIsReset() {
        TestSupport.signUp(server, EMAIL, "secret1");
        PasswordForgetActivity forget = start(PasswordForgetActivity.class, null);
        type(forget, R.id.account, EMAIL);
        forget.findViewById(R.id.getCode).performClick();
        clickDialogOk(forget.getString(R.string.tip_email_send_success));
        // The forget screen starts the reset screen for result, and the reset screen is built from
        // that same intent.
        Intent next = shadowOf(forget).getNextStartedActivityForResult().intent;

        PasswordResetActivity reset = start(PasswordResetActivity.class, next);
        type(reset, R.id.code, server.codeFor(EMAIL));
        type(reset, R.id.password, "secret2");
        reset.findViewById(R.id.reset).performClick();
        clickDialogOk("重置密码成功，请牢记您的新密码！");
        assertTrue(reset.isFinishing());
        // Feeding the reset screen's result code back to the forget screen finishes it too.
        shadowOf(forget).receiveResult(next, shadowOf(reset).getResultCode(), null);
        assertTrue(forget.isFinishing());
        // The new password must log in, which shows the reset reached the server.
        idleUntil(login(EMAIL, "secret2")::isFinishing);
    }

    @Test
    public void passwordChangedFromUserSettingsThenLoggedInAgain() {
        int id = TestSupport.signUp(server, EMAIL, "secret1");
        SharedPreferencesUtil.setAccount(EMAIL);
        UserSettingActivity settings = start(UserSettingActivity.class, new Intent().putExtra("userId", id));
        settings.findViewById(R.id.passwordLayout).performClick();
        // The password screen is built from the intent the settings row started.
        PasswordUpdateActivity update = start(PasswordUpdateActivity.class, shadowOf(settings).getNextStartedActivity());
        idleUntil(() -> update.otService != null);
        type(update, R.id.password, "secret1");
        type(update, R.id.newPassword, "secret2");
        // A different repeat of the new password is rejected before any request is sent.
        type(update, R.id.newPasswordTwo, "secret3");
        click(update, R.id.submit, "两次密码输入不一致！");
        type(update, R.id.newPasswordTwo, "secret2");
        update.findViewById(R.id.submit).performClick();
        idleUntil(update::isFinishing);
        // A successful change stores the new password and keeps the same user id.
        assertEquals("secret2", SharedPreferencesUtil.getPassword());
        assertEquals(id, SharedPreferencesUtil.getUserId());
    }

    @Test
    public void userSettingsShowAccountAndLogOut() {
        SharedPreferencesUtil.setAccount(EMAIL);
        SharedPreferencesUtil.setUserId(7);
        UserSettingActivity activity = start(UserSettingActivity.class, new Intent().putExtra("userId", 7));
        assertEquals(EMAIL, ((TextView) activity.findViewById(R.id.account)).getText().toString());
        // Logout clears the user id, the stored account and the screen's cache entries.
        activity.cache.put("mood", "text");
        activity.findViewById(R.id.logout).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(0, SharedPreferencesUtil.getUserId());
        assertEquals("", SharedPreferencesUtil.getAccount());
        assertNull(activity.cache.getAsObject("mood"));

        // With userId 0, the settings screen starts LoginActivity for result instead.
        UserSettingActivity loggedOut = start(UserSettingActivity.class, new Intent().putExtra("userId", 0));
        assertEquals(LoginActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void loggingOutEndsTheSessionThePrivateListUses() {
        BaseApplication.HOST_CURRENT = server.url(); // logging out forgets the stored host
        try {
            int id = TestSupport.signUp(server, EMAIL, "secret1");
            idleUntil(login(EMAIL, "secret1")::isFinishing);
            // Published as the logged-in user through the API, so it shows in that user's private
            // list.
            TestSupport.ok(RetrofitSingleton.getApiService().publishMood(1, "旧账号的心情", null, null));
            OldTimeActivity main = AppStart.build(new Intent(app, OldTimeActivity.class));
            AppStart.waitFor(main, "旧账号的心情");
            start(UserSettingActivity.class, new Intent().putExtra("userId", id)).findViewById(R.id.logout).performClick();
            ((OldTimePrivateFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
            AppStart.waitFor(main, app.getString(R.string.un_login));
            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
            // The private list's cache entry is cleared by then.
            assertNull(ACache.get(app).getAsObject(OldTimePrivateFragment.class.getSimpleName())); // the next start shows none
        } finally {
            // Restores the shared field after the test, pass or fail.
            BaseApplication.HOST_CURRENT = "";
        }
    }
}
