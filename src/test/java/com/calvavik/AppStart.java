package com.calvavik;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.calvavik.common.ApiInterface;
import com.calvavik.common.RetrofitSingleton;
import com.calvavik.modules.launch.GuideActivity;
import com.calvavik.modules.oldtime.OldTimeActivity;
import com.calvavik.modules.user.LoginActivity;
import com.calvavik.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J1 as a user meets it, and the README's start command (mvn -q test -Dtest=AppStart): the app starts
 * as its launcher starts it, against the stand-in server, and prints what its screens show. First
 * run: splash, guide, main screen logged out, login; second run: splash, then straight to the lists.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static final String EMAIL = "lin@example.com", PASSWORD = "secret1";

    @Test
    public void firstRunThenSecondRunLoggedIn() {
        StubServer server = TestSupport.startServer();
        try {
            Application app = RuntimeEnvironment.getApplication();
            TestSupport.signUp(server, EMAIL, PASSWORD);
            ApiInterface api = RetrofitSingleton.getApiService();
            TestSupport.ok(api.publishMood(1, "只给自己看的一条心情", null, null));
            TestSupport.ok(api.publishMood(2, "分享到广场的一条心情", null, null));
            RetrofitSingleton.init(app); // the phone starts without the seeding session
            TestSupport.bindService();

            System.out.println("== first run");
            long start = SystemClock.uptimeMillis();
            Activity guide = next(show(launch()));
            assertTrue(guide instanceof GuideActivity);
            assertTrue("both answers came before the 3 s fallback", SystemClock.uptimeMillis() - start < 3000);
            assertTrue(AVAnalytics.events.contains(server.url()));
            show(guide).findViewById(R.id.guide_start).performClick();
            OldTimeActivity main = next(guide);
            Intent loginIntent = shadowOf(main).peekNextStartedActivity(); // the private list: not logged in
            LoginActivity login = next(main);
            waitFor(main, app.getString(R.string.un_login));
            ((TextView) login.findViewById(R.id.account)).setText(EMAIL);
            ((TextView) login.findViewById(R.id.password)).setText(PASSWORD);
            show(login).findViewById(R.id.login).performClick();
            TestSupport.idleUntil(login::isFinishing);
            shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
            waitFor(main, "只给自己看的一条心情");
            shadowOf(main).clickMenuItem(R.id.action_switch);
            waitFor(main, "分享到广场的一条心情");

            System.out.println("== second run, logged in");
            RetrofitSingleton.init(app);
            OldTimeActivity second = next(show(launch()));
            waitFor(second, "只给自己看的一条心情");
            shadowOf(second).clickMenuItem(R.id.action_switch);
            waitFor(second, "分享到广场的一条心情");
        } finally {
            server.stop();
        }
    }

    /** Starts the activity the launcher starts, with the launcher's intent. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return build(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Lets time pass until the activity starts another one, then starts that one. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        ShadowActivity shadow = shadowOf(from);
        TestSupport.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return shadow.peekNextStartedActivity() != null;
        });
        return (T) build(shadow.getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    public static Activity build(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the screen shows the text, then prints the screen. */
    public static void waitFor(Activity activity, String text) {
        TestSupport.idleUntil(() -> texts(activity.getWindow().getDecorView()).contains(text));
        show(activity);
    }

    /** Prints the screen's visible texts (the title comes first, from the toolbar). */
    public static <T extends Activity> T show(T activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // titles are set 500 ms after resume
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
