/*
 * Lists messages in pages of ten, with pull-to-refresh and load-more. Both gestures go through
 * loadMessageByNetwork. A flag of -1 fetches the first page and replaces the list. Any other flag
 * is the id of the last shown message and appends the next page. The list is the same instance the
 * adapter reads, and the load-more state tells whether another page may exist; a result code of -2
 * triggers a login and then repeats the same request.
 */
package com.calvavik.modules.message;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;

import com.calvavik.R;
import com.calvavik.base.BaseActivity;
import com.calvavik.common.Result;
import com.calvavik.common.RetrofitSingleton;
import com.calvavik.component.utils.RecyclerViewUtil;
import com.calvavik.component.widget.LoadMoreRecyclerView;
import com.calvavik.modules.message.adapter.MessageAdapter;
import com.calvavik.modules.message.domain.Message;

import java.util.ArrayList;
import java.util.List;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MessageActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = MessageActivity.class.getSimpleName();

    /**
     * Page size sent to the server; a full page of this size means more may follow.
     */
    private final int NUM = 10;
    private List<Message> messages;

    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadMoreRecyclerView recyclerView;
    private RelativeLayout progress;

    private MessageHandler handler;
    private MessageAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        showHomeAsUp();

        // The adapter is given this exact list, so every clear and addAll below changes what it
        // shows.
        messages = new ArrayList<>(NUM);
        handler = new MessageHandler();
        initView();

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new RecyclerViewUtil.SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.recyclerView_item)));
        adapter = new MessageAdapter(this, messages);
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(this);

        recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // With fewer than NUM items, the first page was already short, so no next page is
                // requested; otherwise the last message's id serves as the cursor.
                if (messages.size() >= NUM) {
                    loadMessageByNetwork(messages.get(messages.size() - 1).id);
                }
            }
        });

        // 加载数据
        onRefresh();
    }

    @Override
    protected void initView() {
        super.initView();

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        recyclerView = (LoadMoreRecyclerView) findViewById(R.id.recyclerView);
        progress =(RelativeLayout)findViewById(R.id.progress);
    }

    @Override
    public void onRefresh() {
        // A flag of -1 asks for the newest page and makes onNext clear the old items.
        loadMessageByNetwork(-1);
    }

    private void loadMessageByNetwork(final int flag) {
        // The request runs on the io scheduler and results arrive on the main thread, because the
        // callbacks change views.
        RetrofitSingleton.getApiService(this).getMessage(flag, NUM)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new Observer<Result<List<Message>>>() {

                    @Override
                    public void onCompleted() {
                        // Completion and error both hide the first-load overlay and send what 0 to
                        // stop the refresh spinner.
                        progress.setVisibility(View.GONE);
                        handler.sendEmptyMessage(0);
                    }

                    @Override
                    public void onError(Throwable e) {
                        progress.setVisibility(View.GONE);
                        RetrofitSingleton.showFailureInfo(e, coordinatorLayout);
                        // STATE_FAIL tells the load-more list that the last page request failed.
                        recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_FAIL);
                        handler.sendEmptyMessage(0);
                    }

                    @Override
                    public void onNext(Result<List<Message>> messageResult) {
                        switch (messageResult.code) {
                            case 1:
                                // A refresh drops the old items before adding; a load-more keeps
                                // them. Example: with ten items, a load-more that returns four
                                // makes fourteen items, and the state becomes STATE_NO_MORE
                                // because 4 < 10.
                                if (flag == -1) messages.clear();
                                messages.addAll(messageResult.data);
                                if (messageResult.data.size() >= NUM) {
                                    recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_MORE);
                                } else {
                                    recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_NO_MORE);
                                }
                                break;
                            case -2:
                                // For code -2 the service logs in again. On success the same
                                // request is repeated with the same flag; on failure the message
                                // is shown and the login screen opens. onCompleted still fires for
                                // this response, so the spinner stops while the retry runs.
                                otService.userLogin(otService.new CallbackUserLogin() {
                                    @Override
                                    public void success(String msg) {
                                        loadMessageByNetwork(flag);
                                    }

                                    @Override
                                    public void fail(String msg) {
                                        showTipSnack(msg);
                                        startLoginActivity();
                                    }

                                    @Override
                                    public void error(Throwable e) {
                                        RetrofitSingleton.showFailureInfo(e, coordinatorLayout);
                                    }
                                });
                                break;
                            default:
                                // Any other code shows the server's message and leaves the list
                                // unchanged.
                                showTipSnack(messageResult.msg);
                                break;
                        }
                    }
                });
    }


    /**
     * Toggles the refresh spinner on the main thread: what 0 stops it, what 1 starts it, and other
     * values do nothing.
     */
    class MessageHandler extends Handler {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    swipeRefreshLayout.setRefreshing(false);
                    break;
                case 1:
                    swipeRefreshLayout.setRefreshing(true);
                    break;
            }
        }
    }
}
