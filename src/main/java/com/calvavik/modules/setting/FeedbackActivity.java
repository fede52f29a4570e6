/*
 * Lets the user send feedback text and a contact string from a menu action. The submit item reads
 * both fields and the stored user id, then addFeedBackByNetwork posts them through the Retrofit
 * API service with an RxJava subscription and shows a progress dialog while the request runs. A
 * reply code of 1 shows a thank-you dialog that closes the screen; any other code shows the
 * server's message.
 */
package com.calvavik.modules.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.calvavik.R;
import com.calvavik.base.BaseActivity;
import com.calvavik.common.Result;
import com.calvavik.common.RetrofitSingleton;
import com.calvavik.component.utils.SharedPreferencesUtil;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FeedbackActivity extends BaseActivity {

    private EditText contact;
    private EditText text;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setToolBar and initView, which look up views in it.
        setContentView(R.layout.activity_feedback);
        setToolBar();
        showHomeAsUp();
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        contact = (EditText) findViewById(R.id.contact);
        text = (EditText) findViewById(R.id.text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_feedback_submit) {
            addFeedBackByNetwork(SharedPreferencesUtil.getUserId(),
                    contact.getText().toString(),
                    text.getText().toString());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * 提交反馈信息
     */
    private void addFeedBackByNetwork(int userId, String contact, String text) {
        // The parameter text shadows the field, so this.text names the EditText. The keyboard
        // closes even when the check below fails.
        closeKeyboard(this.text, this);
        // Only the feedback body is checked; contact may be empty and is sent as it is. An empty
        // body shows a tip dialog and sends no request.
        if (text != null && !text.isEmpty()) {
            showProgressDialog("请稍后..");
            // The request runs on the io scheduler and the callbacks run on the main thread, so
            // they can touch dialogs and views.
            RetrofitSingleton.getApiService(this)
                    .addFeedbackInfo(userId, contact, text)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Observer<Result<String>>() {
                        @Override
                        public void onCompleted() {
                            dismissProgressDialog();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The progress dialog is dismissed here too, because RxJava does not
                            // call onCompleted after onError.
                            dismissProgressDialog();
                            RetrofitSingleton.showFailureInfo(e, coordinatorLayout);
                        }

                        @Override
                        public void onNext(Result<String> stringResult) {
                            // Code 1 counts as success. The dialog cannot be cancelled, so its
                            // button, which finishes the activity, is the only way out.
                            if (stringResult.code == 1) {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(FeedbackActivity.this);
                                dialog.setMessage("感谢反馈！");
                                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                                dialog.setCancelable(false);
                                dialog.show();
                            } else {
                                // Any other code shows the server's msg in a snackbar and leaves
                                // the input in place for another try.
                                showTipSnack(stringResult.msg);
                            }
                        }
                    });
        } else {
            showTipDialog("请填写反馈内容！");
        }

    }

}
