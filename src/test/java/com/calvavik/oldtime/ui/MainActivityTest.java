package com.calvavik.oldtime.ui;

import static com.calvavik.oldtime.ui.FlutterHostExample.call;
import static com.calvavik.oldtime.ui.FlutterHostExample.listen;
import static com.calvavik.oldtime.ui.FlutterHostExample.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** MainActivity as the Flutter engine (stand-in) hosts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void agreementIsStoredAndEnablesErrorReports() {
        MainActivity activity = start();
        Map<String, String> error = new HashMap<>();
        error.put("type", "StateError");
        error.put("message", "boom");
        assertEquals("success false", call(activity, "isAgree", null));
        assertEquals("success false", call(activity, "reportError", error));
        assertEquals("success true", call(activity, "agreeAction", null));
        assertEquals("success true", call(activity, "reportError", error));
        assertEquals("success true", call(start(), "isAgree", null));
    }

    @Test
    public void otherCallsAnswerWithErrors() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity activity = start();
        assertEquals("error fail 跳转应用市场失败", call(activity, "startMarket", null));
        assertEquals("error error QQ sign-in is not available here", call(activity, "loginByQQ", null));
        assertEquals("notImplemented", call(activity, "pay", null));
    }

    @Test
    public void eventsReachDartOnlyWhileItListens() {
        MainActivity activity = start();
        List<Object> events = new ArrayList<>();
        activity.sendMsgToFlutter("early", "1");
        listen(activity, "listen", events);
        activity.sendMsgToFlutter("push", "2");
        listen(activity, "cancel", events);
        activity.sendMsgToFlutter("late", "3");
        Map<String, String> pushed = new HashMap<>();
        pushed.put("type", "push");
        pushed.put("data", "2");
        assertEquals(Collections.singletonList(pushed), events);
    }

    @Test
    public void phonesArePortraitTabletsRotate() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, start().getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("sw600dp");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, start().getRequestedOrientation());
    }

    @Test
    public void lifecycleObserversGetEventsUntilRemoved() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MyActivityLifecycleObserver observer = new MyActivityLifecycleObserver();
        controller.get().addListenerLifecycle(observer);
        controller.pause();
        controller.get().removeListenerLifecycle(observer);
        controller.stop();
        List<String> received = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyActivityLifecycleObserver")) {
            received.add(item.msg.split(" ")[1]);
        }
        assertEquals(List.of("onCreate", "onStart", "onResume", "onPause"), received);
    }
}
