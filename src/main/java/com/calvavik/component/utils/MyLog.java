package com.calvavik.component.utils;

import android.util.Log;

/**
 * 日志工具类
 */
public class MyLog {
    private static final String TAG = "OldTime";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
