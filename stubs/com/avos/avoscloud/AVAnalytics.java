// Stands in for LeanCloud's analytics (com.avos.avoscloud.AVAnalytics), whose SDK is not served here.
// onEvent only records the event name in AVAnalytics.events and the log; nothing is sent.
package com.avos.avoscloud;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AVAnalytics {
    public static final List<String> events = new CopyOnWriteArrayList<>();

    public static void onEvent(Context context, String event) {
        events.add(event);
        Log.i("AVAnalytics", "onEvent " + event);
    }
}
