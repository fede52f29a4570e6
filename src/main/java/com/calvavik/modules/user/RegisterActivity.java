/*
 * Registration screen in two steps. First, the email in the account field is checked and the
 * server is asked to send a code to it. Then the code and a password are checked and submitted to
 * create the account. Each request opens a progress dialog before it starts and closes it in
 * onCompleted or onError. After success the user is told with a dialog, and the screen finishes
 * only after a successful registration.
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

public class RegisterActivity extends BaseActivity {

    private final String TAG = RegisterActivity.class.getSimpleName();

    /**
     * Kept as fields because both click handlers read them after initView returns.
     */
    private EditText account, code, password;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setToolBar();
        showHomeAsUp();

        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        Button getCode = findViewById(R.id.getCode);
        account = findViewById(R.id.account);
        code = findViewById(R.id.code);
        password = findViewById(R.id.password);
        Button register = findViewById(R.id.register);

        getCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty-field and email-format checks run first; the code request is sent only
                // when both pass.
                closeKeyboard(account, RegisterActivity.this);
                String text = account.getText().toString();
                if ("".equals(text)) {
                    showTipDialog("请填写邮箱账号！");
                } else if (!Helper.checkAccountForEmail(text)) {
                    showTipDialog("邮箱格式不正确！");
                } else {
                    showProgressDialog("发送邮件中...");
                    // Reads the field again rather than using text; the value is the same, since
                    // nothing runs in between.
                    sendRegisterCodeByNetwork(account.getText().toString());
                }
            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code and password checks do not look at the account field, so the user can
                // register without first tapping getCode in this session.
                closeKeyboard(password, RegisterActivity.this);
                String codeStr = code.getText().toString();
                String pswStr = password.getText().toString();
                // The first failing check in the order empty code, empty password, format stops
                // the flow with its own tip.
                if ("".equals(codeStr)) {
                    showTipDialog("请填写验证码！");
                } else if ("".equals(pswStr)) {
                    showTipDialog("请填写密码！");
                } else if (!Helper.checkPassword(pswStr)) {
                    showTipDialog("密码格式不正确！（6-18位，非特殊字符）");
                } else {
                    showProgressDialog("请稍后...");
                    registerByNetwork(codeStr, pswStr);
                }
            }
        });
    }

    private void registerByNetwork(String code, final String password) {
        // The request carries only the typed code and the password passed through Helper.md5; the
        // email from the account field is not part of this call.
        RetrofitSingleton.getApiService(RegisterActivity.this)
                .userRegister(code, Helper.md5(password))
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
                        // Code 1 is success. Any other code shows the server's msg and leaves the
                        // form as it is for another attempt.
                        switch (result.code) {
                            case 1:
                                showTipDialog("注册成功，请牢记您的账号和密码！", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MyLog.i(TAG, "register success!");
                                        // Finishing happens only after the user taps the dialog,
                                        // and no result is set for the caller.
                                        finish();
                                    }
                                });

                                break;
                            default:
                                showTipDialog(result.msg);
                                break;
                        }
                    }
                });
    }

    private void sendRegisterCodeByNetwork(final String email) {
        RetrofitSingleton.getApiService(RegisterActivity.this)
                .userRegisterCode(email)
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
                        // On code 1 only a tip is shown, and the screen stays open so the user can
                        // type the emailed code and tap register.
                        switch (result.code) {
                            case 1:
                                // The text comes from the R.string.tip_email_send_success
                                // resource, the same one PasswordForgetActivity shows.
                                showTipDialog(getResources().getString(R.string.tip_email_send_success));
                                break;
                            default:
                                showTipDialog(result.msg);
                                break;
                        }
                    }
                });
    }
}
