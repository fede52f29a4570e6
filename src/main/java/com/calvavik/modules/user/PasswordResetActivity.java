/*
 * Second step of password recovery. It takes the emailed code and a new password, checks them
 * locally, and submits them. On server code 1 it shows a confirmation, and when the user taps it,
 * it sets result 200 and finishes. PasswordForgetActivity, which opened it for a result, then
 * finishes as well. Any other code, or a network error, leaves the screen open with the message
 * shown.
 */
package com.calvavik.modules.user;

import android.content.DialogInterface;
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
import com.calvavik.component.utils.MyLog;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PasswordResetActivity extends BaseActivity {

    private final String TAG = PasswordResetActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);

        setToolBar();
        showHomeAsUp();

        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        final EditText code = findViewById(R.id.code);
        final EditText password = findViewById(R.id.password);
        Button reset = findViewById(R.id.reset);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String codeStr = code.getText().toString();
                String pswStr = password.getText().toString();
                closeKeyboard(code, PasswordResetActivity.this);
                // Checks run in order: empty code, empty password, then Helper.checkPassword. The
                // first failing check shows its tip and nothing is sent.
                if ("".equals(codeStr)) {
                    showTipDialog("请填写验证码！");
                } else if ("".equals(pswStr)) {
                    showTipDialog("请填写密码！");
                } else if (!Helper.checkPassword(pswStr)) {
                    showTipDialog("密码格式不正确！（6-18位，非特殊字符）");
                } else {
                    // Dismissed later by onCompleted or onError of the request, whichever ends the
                    // stream.
                    showProgressDialog("请稍后...");
                    resetPasswordByNetwork(codeStr, pswStr);
                }
            }
        });
    }

    private void resetPasswordByNetwork(String code, final String password) {
        // Only the password goes through Helper.md5; the code is sent exactly as typed.
        RetrofitSingleton.getApiService(PasswordResetActivity.this)
                .userPasswordReset(code, Helper.md5(password))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result<String>>() {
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
                    public void onNext(Result<String> result) {
                        switch (result.code) {
                            case 1:
                                // The result is set and the screen finishes inside the dialog's
                                // click listener, so the screen stays visible until the user
                                // acknowledges the message.
                                showTipDialog("重置密码成功，请牢记您的新密码！", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MyLog.i(TAG, "reset password success!");
                                        // The caller, PasswordForgetActivity, does not look at
                                        // this value and finishes on any result.
                                        setResult(200);
                                        finish();
                                    }
                                });
                                break;
                            default:
                                // Non-1 codes leave the form filled in so the user can correct it
                                // and tap reset again.
                                showTipDialog(result.msg);
                                break;
                        }
                    }
                });
    }
}
