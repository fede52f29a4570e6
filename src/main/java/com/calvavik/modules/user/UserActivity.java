package com.calvavik.modules.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;

import com.calvavik.R;
import com.calvavik.base.BaseActivity;
import com.calvavik.common.RetrofitSingleton;
import com.calvavik.component.utils.RecyclerViewUtil;
import com.calvavik.component.widget.LoadMoreRecyclerView;
import com.calvavik.modules.oldtime.fragment.domain.Mood;
import com.calvavik.modules.oldtime.fragment.domain.UserInfo;
import com.calvavik.modules.user.adapter.UserAdapter;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 用户主页："userId" 的资料和公开的心情（分页）
 */
public class UserActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private final int NUM = 10;
    public UserInfo userInfo;
    private int userId;
    private final ArrayList<Mood> moods = new ArrayList<>(NUM);

    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadMoreRecyclerView recyclerView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        setToolBar();
        showHomeAsUp();
        initView();
        userId = getIntent().getIntExtra("userId", 0);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new RecyclerViewUtil.SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.recyclerView_item)));
        recyclerView.setAdapter(new UserAdapter(this, moods));
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (!moods.isEmpty()) loadMoods(moods.get(moods.size() - 1).content_id);
            }
        });
        onRefresh();
    }

    @Override
    protected void initView() {
        super.initView();
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        recyclerView = (LoadMoreRecyclerView) findViewById(R.id.recyclerView);
    }

    @Override
    public void onRefresh() {
        RetrofitSingleton.getApiService(this).getUserInfo(userId)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(result -> {
                    if (result.code == 1) {
                        userInfo = result.data;
                        recyclerView.getAdapter().notifyDataSetChanged();
                    } else {
                        showTipSnack(result.msg);
                    }
                }, e -> RetrofitSingleton.showFailureInfo(e, coordinatorLayout));
        loadMoods(-1);
    }

    /**
     * @param flag -1 为第一页，否则为已有最后一条心情的 content_id
     */
    private void loadMoods(final int flag) {
        RetrofitSingleton.getApiService(this).getUserMoodPublic(userId, flag, NUM)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(result -> {
                    swipeRefreshLayout.setRefreshing(false);
                    if (result.code == 1) {
                        if (flag == -1) moods.clear();
                        moods.addAll(result.data);
                        recyclerView.notifyDataChange(result.data.size() < NUM ? LoadMoreRecyclerView.STATE_NO_MORE : LoadMoreRecyclerView.STATE_MORE);
                    } else {
                        showTipSnack(result.msg);
                    }
                }, e -> {
                    swipeRefreshLayout.setRefreshing(false);
                    RetrofitSingleton.showFailureInfo(e, coordinatorLayout);
                    recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_FAIL);
                });
    }
}
