/*
 * Screen for a logged-in user to change their password. It checks that the old password and both
 * new entries pass Helper.checkPassword and that the two new entries match. It then sends the old
 * and new passwords through Helper.md5 to the server. When the change succeeds, the new plain
 * password is written to SharedPreferencesUtil and otService.userLogin is called again. The screen
 * finishes if that login succeeds, and opens the login screen if it fails.
 */
package com.calvavik.modules.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calvavik.R;
import com.calvavik.base.BaseActivity;
import com.calvavik.common.Result;
import com.calvavik.common.RetrofitSingleton;
import com.calvavik.component.utils.Helper;
import com.calvavik.component.utils.SharedPreferencesUtil;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PasswordUpdateActivity extends BaseActivity {

    private final String TAG = PasswordUpdateActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_update);

        setToolBar();
        showHomeAsUp();

        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        final EditText psw = findViewById(R.id.password);
        final EditText newPsw = findViewById(R.id.newPassword);
        final EditText newPswTwo = findViewById(R.id.newPasswordTwo);
        Button submit = findViewById(R.id.submit);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each field is checked with Helper.checkPassword in turn, and only after that are
                // the two new entries compared. For example, "abc123" and "abc124" both pass the
                // format check and then stop at the mismatch tip. Nothing compares the old
                // password with the new one.
                if (!Helper.checkPassword(psw.getText().toString())) {
                    showTipDialog("请输入旧密码(6-18非特殊字符)！");
                } else if (!Helper.checkPassword(newPsw.getText().toString())) {
                    showTipDialog("请输入新密码(6-18非特殊字符)！");
                } else if (!Helper.checkPassword(newPswTwo.getText().toString())) {
                    showTipDialog("请再次输入新密码(6-18非特殊字符)！");
                } else if (!newPsw.getText().toString().equals(newPswTwo.getText().toString())) {
                    showTipDialog("两次密码输入不一致！");
                } else {
                    // newPswTwo is passed here, but at this point it is equal to newPsw because of
                    // the check above.
                    updatePassword(psw.getText().toString(), newPswTwo.getText().toString());
                }
            }
        });
    }

    private void updatePassword(String psw, final String newPsw) {
        // Unlike the other screens in this package, the progress dialog is opened inside the
        // request method, so every caller of updatePassword gets it.
        showProgressDialog("正在修改..");
        RetrofitSingleton.getApiService(PasswordUpdateActivity.this)
                .userPasswordUpdate(Helper.md5(psw), Helper.md5(newPsw))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result>() {
                    @Override
                    public void onCompleted() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        RetrofitSingleton.showFailureInfo(e, coordinatorLayout);
                    }

                    @Override
                    public void onNext(Result result) {
                        // Only code 1 counts as success; any other code shows result.msg and
                        // leaves the stored password unchanged.
                        if (result.code == 1) {
                            // The stored password is replaced with the new plain value before the
                            // re-login call is made.
                            SharedPreferencesUtil.setPassword(newPsw);
                            showProgressDialog("重新登录..");
                            // This overload of userLogin takes no account or password arguments,
                            // unlike the one LoginActivity uses.
                            otService.userLogin(otService.new CallbackUserLogin() {
                                @Override
                                public void success(String msg) {
                                    dismissProgressDialog();
                                    finish();
                                }

                                @Override
                                public void fail(String msg) {
                                    dismissProgressDialog();
                                    // On fail or error the user is sent to the login screen
                                    // instead of staying here. The password was already changed on
                                    // the server at this point.
                                    showTipSnack(msg);
                                    startLoginActivity();
                                }

                                @Override
                                public void error(Throwable e) {
                                    dismissProgressDialog();
                                    RetrofitSingleton.showFailureInfo(e, coordinatorLayout);
                                    startLoginActivity();
                                }
                            });
                        } else {
                            showTipDialog(result.msg);
                        }
                    }
                });
    }
}
