package com.calvavik;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.calvavik.common.ApiInterface;
import com.calvavik.common.RetrofitSingleton;
import com.calvavik.component.utils.SharedPreferencesUtil;
import com.calvavik.modules.launch.GuideActivity;
import com.calvavik.modules.oldtime.OldTimeActivity;
import com.calvavik.modules.user.LoginActivity;
import com.calvavik.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start-up as a user meets it, and the README's start command (mvn -q test -Dtest=AppStart): the app starts
 * as its launcher starts it, against the stand-in server, and prints what its screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static final String PASSWORD = "secret1";

    @Test
    public void firstRunThenSecondRunLoggedIn() {
        StubServer server = TestSupport.startServer();
        try {
            Application app = RuntimeEnvironment.getApplication();
            TestSupport.signUp(server, "lin@example.com", PASSWORD);
            ApiInterface api = RetrofitSingleton.getApiService();
            TestSupport.ok(api.publishMood(1, "只给自己看的一条心情", null, null));
            TestSupport.ok(api.publishMood(2, "分享到广场的一条心情", null, null));
            RetrofitSingleton.init(app); // the phone starts without the seeding session
            TestSupport.bindService();

            System.out.println("== first run");
            Activity guide = next(show(launch()));
            assertTrue(guide instanceof GuideActivity);
            assertTrue(AVAnalytics.events.contains(server.url()));
            show(guide).findViewById(R.id.guide_start).performClick();
            OldTimeActivity main = next(guide);
            Intent loginIntent = shadowOf(main).peekNextStartedActivity(); // the private list: not logged in
            LoginActivity login = next(main);
            waitFor(main, app.getString(R.string.un_login));
            ((TextView) login.findViewById(R.id.account)).setText("lin@example.com");
            ((TextView) login.findViewById(R.id.password)).setText(PASSWORD);
            show(login).findViewById(R.id.login).performClick();
            TestSupport.idleUntil(login::isFinishing);
            shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
            showLists(main);

            System.out.println("== second run, logged in");
            RetrofitSingleton.init(app);
            showLists(next(show(launch())));
        } finally {
            server.stop();
        }
    }

    private static void showLists(OldTimeActivity main) {
        waitFor(main, "只给自己看的一条心情");
        shadowOf(main).clickMenuItem(R.id.action_switch);
        waitFor(main, "分享到广场的一条心情");
    }

    /** Registers an account on the stand-in and stores it as the phone's account; returns its id. */
    public static int account(StubServer server, String email) {
        SharedPreferencesUtil.setAccount(email);
        SharedPreferencesUtil.setPassword(PASSWORD);
        return TestSupport.signUp(server, email, PASSWORD);
    }

    public static void useHost(String host) {
        SharedPreferencesUtil.setHost(host);
        RetrofitSingleton.init(RuntimeEnvironment.getApplication());
    }

    /** Starts the activity the launcher starts, with the launcher's intent. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return build(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Lets (simulated) time pass until the condition holds. */
    public static void passUntil(BooleanSupplier condition) {
        TestSupport.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return condition.getAsBoolean();
        });
    }

    /** Lets time pass until the activity starts another one, then starts that one. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        passUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return (T) build(shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T build(Intent intent) {
        try {
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets time pass until the screen shows the text, then prints the screen. */
    public static void waitFor(Activity activity, String text) {
        passUntil(() -> texts(activity.getWindow().getDecorView()).contains(text));
        show(activity);
    }

    /** Prints the screen's visible texts, the toolbar's title first (titles come 500 ms after resume). */
    public static <T extends Activity> T show(T activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        System.out.println(activity.getClass().getSimpleName() + ": " + texts(activity.getWindow().getDecorView()));
        return activity;
    }

    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : text + " | ";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
