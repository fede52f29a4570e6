/*
 * Builds the settings screen: an account row, a taste switch, feedback, version check, about, and
 * a default-launch chooser. Saved choices are read from SharedPreferencesUtil, and each control
 * writes its change back there right away. The version row sends the installed version code and
 * the switch state to the API, and when the reply reports a newer build it offers to download it
 * through otService.
 */
package com.calvavik.modules.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.calvavik.R;
import com.calvavik.base.BaseActivity;
import com.calvavik.common.Callback;
import com.calvavik.common.Http;
import com.calvavik.common.RetrofitSingleton;
import com.calvavik.component.utils.SharedPreferencesUtil;
import com.calvavik.modules.setting.domain.Version;
import com.calvavik.modules.user.UserSettingActivity;

public class SettingActivity extends BaseActivity {

    private final String TAG = SettingActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setToolBar();
        showHomeAsUp();
        initView();
    }


    @Override
    protected void initView() {
        super.initView();
        RelativeLayout account = (RelativeLayout) findViewById(R.id.accountLayout);
        Switch taste = (Switch) findViewById(R.id.tasteSwitch);
        RelativeLayout feedback = (RelativeLayout) findViewById(R.id.feedbackLayout);
        RelativeLayout version = (RelativeLayout) findViewById(R.id.versionLayout);
        RelativeLayout about = (RelativeLayout) findViewById(R.id.aboutLayout);
        RelativeLayout launchLayout = (RelativeLayout) findViewById(R.id.launchLayout);
        final TextView launch = (TextView) findViewById(R.id.launch);


        // The saved state is applied before the listener is attached below, so opening the screen
        // neither shows the taste dialog nor rewrites the preference.
        taste.setChecked(SharedPreferencesUtil.getTasteVersion());
        // An empty stored launch value shows the private-fragment label, which is also the first
        // choice in the chooser.
        if (SharedPreferencesUtil.getDefaultLaunch().isEmpty()) {
            launch.setText(getResources().getString(R.string.fragment_oldtime_private));
        } else {
            launch.setText(SharedPreferencesUtil.getDefaultLaunch());
        }


        account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this, UserSettingActivity.class);
                // UserSettingActivity receives the stored user id as "userId".
                intent.putExtra("userId", SharedPreferencesUtil.getUserId());
                startActivity(intent);
            }
        });

        taste.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only switching on shows the explanation dialog, but both on and off are saved.
                if (isChecked) {
                    showTipDialog(getResources().getString(R.string.taste_title),
                            getResources().getString(R.string.taste_content));
                }
                SharedPreferencesUtil.setTasteVersion(isChecked);
            }
        });

        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettingActivity.this, FeedbackActivity.class));
            }
        });

        //检查新版本
        version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialog("正在检查..");
                // The request carries getVersionCode() and the current taste flag, so the server
                // sees both the installed version and the switch state.
                new Http<>(RetrofitSingleton.getApiService()
                        .getVersionInfo(getVersionCode(), SharedPreferencesUtil.getTasteVersion()))
                        .isCache(true)
                        .setCallback(new Callback<Version>() {
                            @Override
                            public void fail(String msg) {
                                dismissProgressDialog();
                                showTipSnack(msg);
                            }

                            @Override
                            public void success(final Version version) {
                                dismissProgressDialog();
                                // A null Version only dismisses the progress dialog; nothing else
                                // is shown.
                                if (version != null) {
                                    // Both isNewVersion and a non-null version.version are needed,
                                    // since the title, message and download URL come from it;
                                    // otherwise a no-new-version tip appears.
                                    if (version.isNewVersion && version.version != null) {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(SettingActivity.this);
                                        dialog.setTitle("新版本 " + version.version.version_name);
                                        dialog.setMessage(version.version.text);
                                        dialog.setPositiveButton("现在升级", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Passes the URL and version name to
                                                // otService.downloadNewVersionApp; the Cancel button
                                                // has no listener and just closes the dialog.
                                                otService.downloadNewVersionApp(version.version.url, version.version.version_name);
                                            }
                                        });
                                        dialog.setNegativeButton("取消", null);
                                        dialog.show();
                                    } else {
                                        showTipDialog("暂无新版本！");
                                    }

                                }

                            }
                        })
                        .execute();
            }
        });

        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettingActivity.this, AboutActivity.class));
            }
        });

        launchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order matches the which index from setItems: 0 is the private label and 1
                // the public one.
                final String[] strs = {
                        getResources().getString(R.string.fragment_oldtime_private),
                        getResources().getString(R.string.fragment_oldtime_public),
                };
                AlertDialog.Builder dialog = new AlertDialog.Builder(SettingActivity.this);
                dialog.setItems(strs, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The label text itself is stored, not an index, and the row's text is
                        // updated at once to match.
                        SharedPreferencesUtil.setDefaultLaunch(strs[which]);
                        launch.setText(strs[which]);
                    }
                }).show();
            }
        });
    }


}
