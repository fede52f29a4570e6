package com.calvavik.oldtime.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Does the Flutter engine's part for MainActivity and no more: starts it, sends each call of the channel
 * calvavik.com/oldtime as Dart would, listens on calvavik.com/event_channel and prints the replies.
 * Run: mvn -q test -Dtest=FlutterHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {
    static final String CHANNEL = "calvavik.com/oldtime";
    static final String EVENTS = "calvavik.com/event_channel";

    /** Starts MainActivity with no network, so that Bugly (started on agreement) keeps its reports here. */
    static MainActivity start() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static BinaryMessenger dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor().getDartMessenger();
    }

    /** What Dart gets back from a call on CHANNEL ("no reply" when none comes). */
    static String call(MainActivity activity, String method, Object arguments) {
        String[] reply = {"no reply"};
        new MethodChannel(dart(activity), CHANNEL).invokeMethod(method, arguments, new MethodChannel.Result() {
            public void success(Object result) {
                reply[0] = "success " + result;
            }

            public void error(String code, String message, Object details) {
                reply[0] = "error " + code + " " + message;
            }

            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        return reply[0];
    }

    /** Listens (or stops listening) on EVENTS as Dart does; events land in the list. */
    static void listen(MainActivity activity, String method, List<Object> events) {
        dart(activity).setMessageHandler(EVENTS, (event, reply) -> events.add(event));
        dart(activity).send(EVENTS, new MethodCall(method, null), null);
    }

    @Test
    public void example() {
        MainActivity activity = start();
        List<Object> events = new ArrayList<>();
        listen(activity, "listen", events);
        Map<String, String> error = new HashMap<>();
        error.put("type", "StateError");
        error.put("message", "example");
        error.put("stack", "#0 main");
        for (String method : new String[]{"isAgree", "reportError", "agreeAction", "reportError", "startMarket",
                "loginByQQ", "getLocation"}) {
            System.out.println(method + " -> " + call(activity, method, error));
        }
        activity.sendMsgToFlutter("greeting", "hello");
        System.out.println("events -> " + events);
    }
}
