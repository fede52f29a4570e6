package com.calvavik.oldtime.util;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Huawei payments and updates as MainActivity uses them. Its implementation, HuaWeiPayAgentImpl, is loaded
 * by name and may be absent.
 */
public interface HuaWeiPayAgent {
    void setActivity(Activity activity);

    void checkUpdate();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * True only when it has answered result itself.
     */
    boolean methodHandler(MethodCall call, MethodChannel.Result result);
}
