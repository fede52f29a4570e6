/*
 * Writes one debug log line for each of the six lifecycle events of whatever owner it observes,
 * and holds no state. MainActivity.addListenerLifecycle attaches it and removeListenerLifecycle
 * detaches it.
 */
package com.calvavik.oldtime.ui;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * If it is attached after the owner has already started, the AndroidX Lifecycle replays the missed
 * events up to the current state, so onCreate and onStart still log.
 */
public class MyActivityLifecycleObserver implements DefaultLifecycleObserver {
    private static final String TAG = "MyActivityLifecycleObserver";

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "Activity onCreate event received");
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "Activity onStart event received");
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "Activity onResume event received");
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "Activity onPause event received");
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "Activity onStop event received");
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "Activity onDestroy event received");
    }
}
