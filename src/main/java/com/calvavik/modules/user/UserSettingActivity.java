package com.calvavik.modules.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.calvavik.R;
import com.calvavik.base.BaseActivity;
import com.calvavik.common.RetrofitSingleton;
import com.calvavik.component.utils.SharedPreferencesUtil;

public class UserSettingActivity extends BaseActivity {

    private TextView account;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_setting);
        setToolBar();
        showHomeAsUp();
        initView();
        if (getIntent().getIntExtra("userId", 0) == 0) {
            startLoginActivity();
        }
    }

    @Override
    protected void initView() {
        super.initView();
        account = findViewById(R.id.account);
        account.setText(SharedPreferencesUtil.getAccount());
        findViewById(R.id.passwordLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserSettingActivity.this, PasswordUpdateActivity.class));
            }
        });
        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferencesUtil.clear();
                RetrofitSingleton.init(UserSettingActivity.this);
                cache.clear();
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == LoginActivity.RESULT_LOGIN_SUCCESS_CODE) {
            account.setText(SharedPreferencesUtil.getAccount());
        } else {
            finish();
        }
    }
}
