/*
 * Hosts the Flutter UI and connects it to native SDKs. onCreate loads the pay, analytics and map
 * agents by class name and logs any load failure. It starts the SDKs at once only when the stored
 * consent flag is set; otherwise they start when Dart calls agreeAction. configureFlutterEngine
 * sets up two channels: methodHandler serves the method channel, and sendMsgToFlutter pushes maps
 * to Dart over the event channel. Lifecycle and activity-result callbacks go only to the agents
 * that are non-null.
 */
package com.calvavik.oldtime.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.calvavik.oldtime.util.AMapAgent;
import com.calvavik.oldtime.util.CommonUtil;
import com.calvavik.oldtime.util.HuaWeiPayAgent;
import com.calvavik.oldtime.util.UMengAgent;
import com.tencent.bugly.CrashModule;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FlutterFragmentActivity {
    /**
     * Method channel name, which the Dart side must use verbatim; CHANNEL_EVENT plays the same
     * role for the event stream.
     */
    private static final String CHANNEL = "calvavik.com/oldtime";
    private static final String CHANNEL_EVENT = "calvavik.com/event_channel";
    /**
     * Preferences key for the consent flag; a read of a key that was never written yields false,
     * so renaming it makes every install start unconsented again.
     */
    private static final String KEY_AGREE = "key_agree_1";
    private static final String TAG = "MainActivity";
    /**
     * Kept only so other classes can fetch the creation bundle through getSavedInstanceState; it
     * is null on a fresh start.
     */
    private Bundle savedInstanceState;
    /**
     * Snapshot of the stored consent flag; only onCreate assigns it, and the isAgree method call
     * returns this value.
     */
    private boolean isAgree = false;
    private SharedPreferences preferences;
    private UMengAgent uMengAgent;
    private AMapAgent aMapAgent;
    private HuaWeiPayAgent huaWeiPayAgent;
    /**
     * Set by loginByQQ and passed to Tencent.onActivityResultData, so the login result that
     * arrives through onActivityResult reaches the pending Dart call.
     */
    private IUiListener qqLoginListener;
    /**
     * Non-null only while Dart listens: onListen sets it and onCancel clears it.
     */
    private EventChannel.EventSink eventSink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;

        // Phones are locked to portrait, while tablets keep the default rotation.
        if (!CommonUtil.isPad(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Reflection lets the activity run when an implementation class is absent. A missing class
        // or a failed cast is logged and leaves the field null, so every later use checks for
        // null.
        try {
            this.huaWeiPayAgent = (HuaWeiPayAgent) Class.forName("com.calvavik.oldtime.util.HuaWeiPayAgentImpl").newInstance();
            this.huaWeiPayAgent.setActivity(this);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            this.uMengAgent = (UMengAgent) Class.forName("com.calvavik.oldtime.util.UMengAgentImpl").newInstance();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            this.aMapAgent = (AMapAgent) Class.forName("com.calvavik.oldtime.util.AMapAgentImpl").newInstance();
            this.aMapAgent.setActivity(this);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // This preferences object is the same one agreeAction writes the consent flag to.
        preferences = getPreferences(Context.MODE_PRIVATE);
        isAgree = preferences.getBoolean(KEY_AGREE, false);
        Log.w("isAgree: ", String.valueOf(isAgree));

        // preInit runs on every launch, even before consent; the full init waits for initSDK.
        if (uMengAgent != null) {
            uMengAgent.preInit(this);
        }
        if (isAgree) {
            initSDK();

            if (huaWeiPayAgent != null) {
                // The update check runs 3000 ms later on the main thread; the isDestroyed and
                // isFinishing test skips it if the activity has gone away in the meantime.
                new Handler().postDelayed(() -> {
                    if (!isDestroyed() && !isFinishing()) {
                        huaWeiPayAgent.checkUpdate();
                    }
                }, 3000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (uMengAgent != null) {
            uMengAgent.onResume(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (uMengAgent != null) {
            uMengAgent.onPause(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this::methodHandler);

        EventChannel eventChannel = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_EVENT);
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            public void onListen(Object arguments, EventChannel.EventSink events) {
                Log.d(TAG, "onListen:" + CHANNEL_EVENT);
                eventSink = events;
            }
            public void onCancel(Object arguments) {
                Log.d(TAG, "onCancel:" + CHANNEL_EVENT);
                eventSink = null;
            }
        });

        // Lets the map agent register its platform view factories on this engine; this is skipped
        // when the agent failed to load.
        PlatformViewRegistry registry = flutterEngine.getPlatformViewsController().getRegistry();
        BinaryMessenger binaryMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        if (aMapAgent != null) {
            aMapAgent.registerViewFactory(registry, binaryMessenger);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // QQ login request code
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
        }
        // Runs for every request code, after the login dispatch. The pay agent therefore also
        // receives every result, including the login one.
        super.onActivityResult(requestCode, resultCode, data);
        if (huaWeiPayAgent != null) {
            huaWeiPayAgent.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Both methods work on this activity's AndroidX Lifecycle, so removal must pass the same
     * observer instance that was added.
     */
    public void addListenerLifecycle(MyActivityLifecycleObserver observer) {
        getLifecycle().addObserver(observer);
    }

    public void removeListenerLifecycle(MyActivityLifecycleObserver observer) {
        getLifecycle().removeObserver(observer);
    }

    public Bundle getSavedInstanceState() {
        return savedInstanceState;
    }

    /**
     * Emits a map of the form {type, data} as a success event. When no Dart listener is attached
     * it only logs, so events sent before onListen are lost.
     */
    public void sendMsgToFlutter(String type, String data) {
        if (this.eventSink == null) {
            Log.d(TAG, "sendMsgToFlutter fail, eventSink is null");
            return;
        }
        try {
            Map<String, String> map = new HashMap<>();
            map.put("type", type);
            map.put("data", data);
            eventSink.success(map);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        }
    }

    /**
     * Crash reporting starts on the caller's thread, while the agent inits run on a new background
     * thread and may finish after this returns. Both onCreate (when consent is stored) and
     * agreeAction call it, so a repeated agreeAction runs it all again.
     */
    private void initSDK() {
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // 启动可能会耗时的线程单独启动
        new Thread() {
            @Override
            public void run() {
                if (uMengAgent != null) {
                    uMengAgent.init(MainActivity.this);
                }
                if (aMapAgent != null) {
                    aMapAgent.init();
                }
            }
        }.start();
    }

    /**
     * Every branch must answer result exactly once, whether directly, through an agent, or later
     * through a listener; otherwise the Dart future never completes.
     */
    private void methodHandler(MethodCall call, MethodChannel.Result result) {
        Log.d(TAG, call.method);
        if ("startMarket".equals(call.method)) {
            startMarket(result);
        }
        else if ("isAgree".equals(call.method)) {
            isAgree(result);
        }
        else if ("agreeAction".equals(call.method)) {
            agreeAction(result);
        }
        else if ("loginByQQ".equals(call.method)) {
            loginByQQ(result);
        }
        else if ("reportError".equals(call.method)) {
            reportError(call, result);
        }
        else {
            // Any other method is offered first to huaWeiPayAgent and then to aMapAgent, each
            // returning true when it took the call. If neither takes it, Dart receives
            // notImplemented.
            boolean handled = false;
            if (huaWeiPayAgent != null) {
                handled = huaWeiPayAgent.methodHandler(call, result);
            }
            if (!handled && aMapAgent != null) {
                handled = aMapAgent.methodHandler(call, result);
            }
            if (!handled) {
                result.notImplemented();
            }
        }
    }

    private void startMarket(MethodChannel.Result result) {
        boolean success = CommonUtil.startMarket(this);
        if (success) {
            result.success("ok");
        }
        else {
            result.error("fail", "跳转应用市场失败", null);
        }
    }

    private void isAgree(MethodChannel.Result result) {
        result.success(isAgree);
    }

    private void agreeAction(MethodChannel.Result result) {
        // apply() writes to disk asynchronously, but this preferences object reflects true
        // immediately.
        preferences.edit().putBoolean(KEY_AGREE, true).apply();
        initSDK();
        result.success(true);
    }

    private void loginByQQ(MethodChannel.Result result) {
        Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext(), "com.calvavik.oldtime.fileprovider");
        Tencent.setIsPermissionGranted(true);
        if (!tencent.isSessionValid()) {
            // This listener answers result later, once, from onComplete, onError or onCancel;
            // onWarning sends nothing back.
            qqLoginListener = new IUiListener() {
                @Override
                public void onComplete(Object o) {
                    // The SDK's response object is sent to Dart as its toString() text.
                    result.success(o.toString());
                }

                @Override
                public void onError(UiError uiError) {
                    result.error("error", uiError.errorMessage, uiError);
                }

                @Override
                public void onCancel() {
                    result.error("cancel", "", null);
                }

                @Override
                public void onWarning(int i) {

                }
            };
            tencent.login(this, "get_user_info", qqLoginListener);
        }
        else {
            result.error("session invalid", "", null);
        }
    }

    private void reportError(MethodCall call, MethodChannel.Result result) {
        // Crash reporting is only initialised in initSDK, so reports are dropped, answered with
        // false, until the user has agreed.
        if (!CrashModule.getInstance().hasInitialized()) {
            result.success(false);
            return;
        }
        CrashReport.postException(8, // 异常类别
                call.argument("type"), // 异常类型
                call.argument("message"), // 异常消息
                call.argument("stack"), // 异常堆栈
                null // 自定义数据部分
        );
        // true only means the report was handed to crash reporting, not that it was delivered.
        result.success(true);
    }
}
