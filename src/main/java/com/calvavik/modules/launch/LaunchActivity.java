/*
 * Shows a splash screen that fades in two texts, asks the server for version info and logs the
 * user in, then opens either the guide or the old-time screen. The version check and the login
 * each post a what-0 message, timed to arrive no earlier than 1.5 s after creation. A what-1
 * message posted for 3 s acts as a fallback. The handler moves on at the second message of any
 * kind, or at the first what-1 message, whichever comes first, and it does so only once.
 */
package com.calvavik.modules.launch;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.calvavik.R;
import com.calvavik.base.BaseActivity;
import com.calvavik.base.BaseApplication;
import com.calvavik.common.Callback;
import com.calvavik.common.Http;
import com.calvavik.common.RetrofitSingleton;
import com.calvavik.component.utils.SharedPreferencesUtil;
import com.calvavik.modules.oldtime.OldTimeActivity;
import com.calvavik.modules.setting.domain.Version;

public class LaunchActivity extends BaseActivity {

    private final String TAG = LaunchActivity.class.getSimpleName();
    private LaunchHandler handler;

    private TextView text0, text1;
    /**
     * Creation time in milliseconds; countDelay measures the 1.5 s minimum splash time from here.
     */
    private long currentTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        setStatusBarColor(Color.rgb(200, 200, 200));

        handler = new LaunchHandler();
        currentTime = System.currentTimeMillis();

        initView();
        // Fallback: if fewer than two results have arrived within 3 s, this what-1 message moves
        // on by itself.
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    @Override
    protected void initView() {
        super.initView();

        text0 = (TextView) findViewById(R.id.launch_text0);
        text1 = (TextView) findViewById(R.id.launch_text1);

        // The two texts fade in over 1 s and 1.5 s, so the second text finishes last.
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(1000);
        text0.setVisibility(View.VISIBLE);
        text0.setAnimation(animation);
        animation = new AlphaAnimation(0, 1);
        animation.setDuration(1500);
        text1.setVisibility(View.VISIBLE);
        text1.setAnimation(animation);

        // Sends the app version code and the stored taste version to the server, with
        // isCache(true) passed to the Http helper; both callbacks end by posting a what-0 message.
        new Http<>().setObservable(RetrofitSingleton.getApiService()
                .getVersionInfo(getVersionCode(), SharedPreferencesUtil.getTasteVersion()))
                .isCache(true)
                .setCallback(new Callback<Version>() {
                    @Override
                    public void fail(String msg) {
                        // On either of the two connection-error messages, the stored host is
                        // swapped between the default and the test host, so later requests use the
                        // other one; any other failure leaves the host unchanged.
                        if ("连接服务器超时".equals(msg) || "连接服务器失败".equals(msg)) {
                            if (SharedPreferencesUtil.getHost().equals(BaseApplication.HOST_DEFAULT)) {
                                SharedPreferencesUtil.setHost(BaseApplication.HOST_DEFAULT_TEST);
                            } else {
                                SharedPreferencesUtil.setHost(BaseApplication.HOST_DEFAULT);
                            }
                        }
                        handler.sendEmptyMessageDelayed(0,countDelay());
                    }

                    @Override
                    public void success(Version version) {
                        // A non-empty host from the server replaces the stored one; a null
                        // version, null host or empty host keeps the current host.
                        if (version != null && version.host != null && !version.host.isEmpty()) {
                            SharedPreferencesUtil.setHost(version.host);
                        }
                        handler.sendEmptyMessageDelayed(0,countDelay());
                    }
                }).execute();
    }


    /**
     * Returns the milliseconds still missing to reach 1.5 s since onCreate, never negative:
     * created 600 ms ago gives 900, created 2000 ms ago gives 0.
     */
    private int countDelay(){
        long time = System.currentTimeMillis();
        long result = 1500-(time- currentTime);
        return result>0? (int)result :0;
    }

    @Override
    protected void bindServiceCompleted() {
        super.bindServiceCompleted();

        // The login outcome is not checked here: success, failure and error each count as one
        // finished result for the handler.
        otService.userLogin(otService.new CallbackUserLogin() {
            @Override
            public void success(String msg) {
                handler.sendEmptyMessageDelayed(0,countDelay());
            }

            @Override
            public void fail(String msg) {
                handler.sendEmptyMessageDelayed(0,countDelay());
            }

            @Override
            public void error(Throwable e) {
                handler.sendEmptyMessageDelayed(0,countDelay());
            }
        });
    }

    /**
     * Collects the launch results on the main thread and starts the next screen only once.
     */
    class LaunchHandler extends Handler {

        /**
         * isStart stops a late message, such as the 3 s fallback arriving after both results, from
         * finishing and starting a screen a second time.
         */
        boolean isStart = false;
        int count = 0;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            count++;
            // Trace: the version result comes at 400 ms and the login at 800 ms, and both post for
            // 1500 ms. The first message makes count 1 and is ignored; the second makes count 2
            // and starts. If only one result ever arrives, the what-1 message at 3 s starts.
            if ((msg.what == 1 || count > 1) && !isStart) {
                isStart = true;
                // Records an analytics event named after the host now in use.
                AVAnalytics.onEvent(LaunchActivity.this, SharedPreferencesUtil.getHost());
                finish();
                // Any guide flag other than 1 opens GuideActivity; only the value 1 opens
                // OldTimeActivity.
                if (SharedPreferencesUtil.getGuide()!=1){
                    startActivity(new Intent(LaunchActivity.this, GuideActivity.class));
                }else {
                    startActivity(new Intent(LaunchActivity.this, OldTimeActivity.class));
                }
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }


}
