/*
 * Covers the splash screen's timing and host handling, and the first-run guide. Each test points
 * the app at a host with AppStart.useHost or a static field, then launches and idles the main
 * looper. Static host state and stored preferences outlive a test, so HOST_CURRENT is reset in a
 * finally block. The HttpServer is stopped the same way.
 */
package com.calvavik.modules.launch;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.calvavik.AppStart;
import com.calvavik.R;
import com.calvavik.TestSupport;
import com.calvavik.base.BaseApplication;
import com.calvavik.component.utils.SharedPreferencesUtil;
import com.calvavik.modules.oldtime.OldTimeActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash screen's rules (3-second fallback, host switching, Version.host) and the first-run guide. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void withoutAnswersTheGuideOpensAfterThreeSeconds() throws Exception {
        // Port 0 picks a free loopback port, and accept is never called. With no answer from the
        // server, only the 3-second fallback can move the splash on.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            AppStart.useHost("http://127.0.0.1:" + silent.getLocalPort() + "/"); // connects, never answers
            TestSupport.bindService();
            long start = SystemClock.uptimeMillis();
            Activity launch = AppStart.launch(); // no stored account: the login fails at once, one answer
            // The duration start + 2900 - now makes the total idle time measured from start
            // exactly 2900 ms, however long setup took. By then no activity has started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 2900 - SystemClock.uptimeMillis()));
            assertNull(shadowOf(launch).peekNextStartedActivity());
            // Another 200 ms brings the total to 3100 ms, past the 3000 ms mark, so the guide must
            // now have been started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(GuideActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void connectionFailureSwitchesBetweenDefaultAndTestHost() throws Exception {
        int closed;
        // A free port is taken and the socket closed at once, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // HOST_CURRENT is static and shared across tests, so the finally block below sets it back
        // to an empty string.
        BaseApplication.HOST_CURRENT = "http://127.0.0.1:" + closed + "/";
        try {
            AppStart.useHost(BaseApplication.HOST_DEFAULT);
            // With HOST_CURRENT on the closed port the first launch fails to connect, and the
            // stored host changes to HOST_DEFAULT_TEST.
            AppStart.launch();
            TestSupport.idleUntil(() -> SharedPreferencesUtil.getHost().equals(BaseApplication.HOST_DEFAULT_TEST));
            // A second failure switches the stored host back to HOST_DEFAULT, so repeated failures
            // alternate between the two.
            AppStart.launch();
            TestSupport.idleUntil(() -> SharedPreferencesUtil.getHost().equals(BaseApplication.HOST_DEFAULT));
        } finally {
            BaseApplication.HOST_CURRENT = "";
        }
    }

    @Test
    public void aHostFromTheVersionCheckReplacesTheStoredOne() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same body, with code 1 and a data.host value, whatever the app
        // requests first.
        server.createContext("/", exchange -> {
            byte[] body = "{\"code\":1,\"data\":{\"host\":\"http://moved.example/\"}}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            AppStart.useHost("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            AppStart.launch();
            // The stored host becomes the host from the version answer, not the one the launch
            // started with.
            TestSupport.idleUntil(() -> SharedPreferencesUtil.getHost().equals("http://moved.example/"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void guideMarksItselfSeenAndOpensTheMainScreen() {
        // GuideActivity is built directly, without going through the splash.
        Activity guide = AppStart.build(new android.content.Intent(RuntimeEnvironment.getApplication(), GuideActivity.class));
        guide.findViewById(R.id.guide_start).performClick();
        // After the start button, the guide flag is stored as 1, the guide finishes, and
        // OldTimeActivity is the next activity.
        assertEquals(1, SharedPreferencesUtil.getGuide());
        assertTrue(guide.isFinishing());
        assertEquals(OldTimeActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }
}
