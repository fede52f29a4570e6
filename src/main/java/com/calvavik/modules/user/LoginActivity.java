/*
 * Login screen that fills in the stored account and password, checks the input locally, and then
 * calls otService.userLogin. On success it clears cache, returns RESULT_LOGIN_SUCCESS_CODE to the
 * activity that opened it, and finishes. On a failure it stays open and shows a dialog. Register
 * and forgot-password links open their own screens on top of this one.
 */
package com.calvavik.modules.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvavik.R;
import com.calvavik.base.BaseActivity;
import com.calvavik.common.RetrofitSingleton;
import com.calvavik.component.utils.Helper;
import com.calvavik.component.utils.SharedPreferencesUtil;

public class LoginActivity extends BaseActivity {
    private final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Set as the result only on a successful login; leaving by back or up keeps the platform
     * default result, so callers can tell the two cases apart.
     */
    public final static int RESULT_LOGIN_SUCCESS_CODE = 321;

    private EditText account, password;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        showHomeAsUp();

        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        TextView register = findViewById(R.id.register);
        TextView forgetPassword = findViewById(R.id.forget);
        account = findViewById(R.id.account);
        password = findViewById(R.id.password);
        Button login = findViewById(R.id.login);

        // The fields start from the values held by SharedPreferencesUtil, so a returning user can
        // tap login without typing.
        account.setText(SharedPreferencesUtil.getAccount());
        password.setText(SharedPreferencesUtil.getPassword());
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard(account, LoginActivity.this);
                String accountStr = account.getText().toString();
                String pswStr = password.getText().toString();
                // The checks run in order (empty account, empty password, password format), and
                // only the first failing check is shown. For example, with both fields empty, only
                // the account tip appears.
                if ("".equals(accountStr)) {
                    showTipDialog("请填写账号!");
                } else if ("".equals(pswStr)) {
                    showTipDialog("请填写密码!");
                } else if (!Helper.checkPassword(pswStr)) {
                    showTipDialog("密码格式错误!");
                } else {
                    showProgressDialog("正在登录...");
                    // The callback has three outcomes, and each one dismisses the progress dialog
                    // shown just above, so the dialog closes whichever way the call ends.
                    otService.userLogin(accountStr, pswStr, otService.new CallbackUserLogin() {
                        @Override
                        public void success(String msg) {
                            dismissProgressDialog();
                            // cache is cleared before the result is set and the activity finishes.
                            cache.clear();
                            setResult(RESULT_LOGIN_SUCCESS_CODE);
                            finish();
                        }

                        @Override
                        public void fail(String msg) {
                            dismissProgressDialog();
                            // fail carries a message string that is shown as it is, while error
                            // carries a Throwable that is handed to
                            // RetrofitSingleton.showFailureInfo along with coordinatorLayout.
                            showTipDialog(msg);
                        }

                        @Override
                        public void error(Throwable e) {
                            dismissProgressDialog();
                            RetrofitSingleton.showFailureInfo(e, coordinatorLayout);
                        }
                    });
                }
            }
        });

        // Started with plain startActivity, so no result comes back, and the login screen stays
        // underneath for when the user returns.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
        forgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, PasswordForgetActivity.class));
            }
        });
    }
}
