/*
 * First step of password recovery. It checks the email typed in, asks the server to send a reset
 * code, and after the user confirms the success tip it opens PasswordResetActivity for a result.
 * Any return from that screen finishes this one, so both screens close together after a reset. The
 * progress dialog opened in the click handler is closed by the request's terminal callback.
 */
package com.calvavik.modules.user;

import android.content.DialogInterface;
import android.content.Intent;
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

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PasswordForgetActivity extends BaseActivity {

    private final String TAG = PasswordForgetActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_forget);

        setToolBar();
        showHomeAsUp();

        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        final EditText account = findViewById(R.id.account);
        Button getCode = findViewById(R.id.getCode);
        // Validation first checks for an empty account and then the email format via
        // Helper.checkAccountForEmail; the request is sent only when both pass.
        getCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String accountStr = account.getText().toString();
                closeKeyboard(account, PasswordForgetActivity.this);
                if ("".equals(accountStr)) {
                    showTipDialog("请填写邮箱账号！");
                } else if (!Helper.checkAccountForEmail(accountStr)) {
                    showTipDialog("邮箱格式不正确！");
                } else {
                    // The progress dialog shown here is dismissed by onCompleted or onError in
                    // sendPasswordResetCodeByNetwork, not by onNext.
                    showProgressDialog("发送邮件中...");
                    sendPasswordResetCodeByNetwork(accountStr);
                }
            }
        });
    }

    /**
     * The request code and result code are not checked. Both PasswordResetActivity setting 200
     * after a successful reset and the user backing out of it finish this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    private void sendPasswordResetCodeByNetwork(final String email) {
        // The request runs on the io scheduler and the observer runs on the main thread, which is
        // what allows the callbacks to show dialogs.
        RetrofitSingleton.getApiService(PasswordForgetActivity.this)
                .userPasswordResetCode(email)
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
                        // A code of 1 means the email was sent. Any other code shows the server's
                        // msg, and the user stays here to try again.
                        switch (result.code) {
                            case 1:
                                // The reset screen opens only once the user taps the dialog
                                // button, not as soon as the response arrives.
                                showTipDialog(getResources().getString(R.string.tip_email_send_success), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(PasswordForgetActivity.this, PasswordResetActivity.class);
                                        // Request code 100 is what routes that screen's finish
                                        // back through onActivityResult above.
                                        startActivityForResult(intent, 100);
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
}
