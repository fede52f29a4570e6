package com.calvavik.oldtime.util;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewRegistry;

/**
 * The map SDK as MainActivity uses it. Its implementation, AMapAgentImpl, is loaded by name and may be absent.
 */
public interface AMapAgent {
    void setActivity(Activity activity);

    void init();

    void registerViewFactory(PlatformViewRegistry registry, BinaryMessenger messenger);

    /**
     * True only when it has answered result itself.
     */
    boolean methodHandler(MethodCall call, MethodChannel.Result result);
}
