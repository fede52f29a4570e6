/*
 * Shows a paged list of public moods in a pull-to-refresh list that can load more pages. The first
 * load shows the cached first page at once and then asks the network for it. Flag -1 always means
 * the first page, which replaces moodList and the cache. Any other flag is the content_id of the
 * last loaded mood, and that page is appended. After each page, author info is filled in from the
 * cache or the network, and each mood's like state is queried. Handler messages switch the refresh
 * spinner and set the activity title. Results from the details screen are merged back into
 * moodList.
 */
package com.calvavik.modules.oldtime.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calvavik.R;
import com.calvavik.common.Result;
import com.calvavik.common.RetrofitSingleton;
import com.calvavik.component.utils.MyLog;
import com.calvavik.component.utils.RecyclerViewUtil;
import com.calvavik.component.widget.LoadMoreRecyclerView;
import com.calvavik.modules.oldtime.MoodDetailsActivity;
import com.calvavik.modules.oldtime.OldTimeActivity;
import com.calvavik.modules.oldtime.fragment.adapter.PublicAdapter;
import com.calvavik.modules.oldtime.fragment.domain.MoodPublic;
import com.calvavik.modules.oldtime.fragment.domain.UserInfo;

import java.util.ArrayList;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OldTimePublicFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Also used as the cache key for the first page, and as the prefix of each author's key (TAG +
     * user_id).
     */
    private final String TAG = OldTimePublicFragment.class.getSimpleName();

    public static final int RESULT_PUBLIC_CODE = 300;

    public OldTimeActivity oldTimeActivity;

    /**
     * Page size sent with each request. The total moodList size is compared with it to pick the
     * load-more state: a first page of 7 gives STATE_NO_MORE, a first page of 10 gives STATE_MORE.
     */
    private final int NUM = 10;

    public ArrayList<MoodPublic> moodList;
    /**
     * Holds every user id passed to loadUserInfoByNetwork. Only the cached-info path checks it, so
     * a cached author is refreshed from the network at most once per fragment instance.
     */
    private ArrayList<Integer> userIds;

    private RelativeLayout mainLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadMoreRecyclerView recyclerView;

    private PublicAdapter adapter;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment.
     */
    private OldTimePublicHandler handler;

    public OldTimePublicFragment() {
        moodList = new ArrayList<>(NUM);
        userIds = new ArrayList<>(5);
        handler = new OldTimePublicHandler();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an OldTimeActivity, or this cast throws ClassCastException.
        oldTimeActivity = (OldTimeActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is kept in mainLayout, so inflation, listener setup and the first load run once
        // per fragment instance; later calls return the same view.
        if (null == mainLayout) {
            mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_oldtime_public, container, false);

            initView();

            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.addItemDecoration(new RecyclerViewUtil.SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.recyclerView_item)));

            adapter = new PublicAdapter(this);
            recyclerView.setAdapter(adapter);

            swipeRefreshLayout.setOnRefreshListener(this);

            recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // The last mood's content_id is the cursor that selects the next page.
                    loadMoodsByNetwork(moodList.get(moodList.size() - 1).content_id);
                }
            });

            loadMoods(-1);

            // Message 1 starts the spinner; the network callbacks send 0 to stop it.
            handler.sendEmptyMessage(1);
        }
        return mainLayout;
    }

    private void initView() {
        swipeRefreshLayout = (SwipeRefreshLayout) mainLayout.findViewById(R.id.swipeRefreshLayout);
        recyclerView = (LoadMoreRecyclerView) mainLayout.findViewById(R.id.recyclerView);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (100 == requestCode && MoodDetailsActivity.RESULT_MOOD_DETAILS_CODE == resultCode) {
            int position = data.getIntExtra("position", -1);
            // Position -1 (no extra) or a position past the end is ignored.
            if (-1 != position && position < recyclerView.getAdapter().getItemCount()) {
                if (data.getBooleanExtra("del", false)) {
                    moodList.remove(position);
                    recyclerView.getAdapter().notifyItemRemoved(position);
                } else {
                    MoodPublic moodPublic = (MoodPublic) data.getSerializableExtra("mood");

                    // Only a change in the like or comment count triggers the update, so a change
                    // in isLike alone is not applied.
                    if (null != moodPublic &&
                            (moodList.get(position).like != moodPublic.like || moodList.get(position).comment != moodPublic.comment)) {
                        moodList.get(position).comment = moodPublic.comment;
                        moodList.get(position).like = moodPublic.like;
                        moodList.get(position).isLike = moodPublic.isLike;
                        recyclerView.getAdapter().notifyItemChanged(position);
                    }
                }
            }
        }
    }

    /**
     * 只能在主线程中使用
     */
    private void loadMoods(int flag) {
        // Only the first page reads the cache. Cached moods are shown and get author info before
        // the network fetch, which replaces them on success.
        if (-1 == flag) {
            ArrayList<MoodPublic> moods = loadMoodsByCache();
            if (null != moods && moods.size() > 0) {
                moodList.clear();
                moodList.addAll(moods);

                if (moodList.size() < NUM) {
                    recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_NO_MORE);
                } else {
                    recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_MORE);
                }

                loadUserInfo(moods);
            }
        }
        loadMoodsByNetwork(flag);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<MoodPublic> loadMoodsByCache() {
        ArrayList<MoodPublic> moods = null;
        try {
            // A RuntimeException here, such as a failed cast, deletes the entry so later reads
            // start clean; null is returned.
            moods = (ArrayList<MoodPublic>) oldTimeActivity.cache.getAsObject(TAG);
        } catch (RuntimeException e) {
            MyLog.w(TAG, e.toString());
            oldTimeActivity.cache.remove(TAG);
        }
        return moods;
    }

    /**
     * 只能在主线程使用
     *
     * @param flag
     */
    private void loadMoodsByNetwork(int flag) {
        // The request runs on an I/O thread and its results arrive on the main thread, where views
        // are touched.
        RetrofitSingleton.getApiService(getContext())
                .getContentMoodPublic(flag, NUM)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Result<ArrayList<MoodPublic>>>() {
                    @Override
                    public void onCompleted() {
                        handler.sendEmptyMessage(0);
                    }

                    @Override
                    public void onError(Throwable e) {
                        RetrofitSingleton.showFailureInfo(e, oldTimeActivity.coordinatorLayout);

                        handler.sendEmptyMessage(0);
                        // A failed first page keeps the current list. Only a failed later page
                        // sets STATE_FAIL so the list can offer a retry.
                        if (-1 != flag) {
                            recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_FAIL);
                        }

                        MyLog.e(TAG, e.toString());
                    }

                    @Override
                    public void onNext(Result<ArrayList<MoodPublic>> arrayListResult) {
                        // Any other code, or null data, changes nothing; onCompleted still stops
                        // the spinner.
                        if (1 == arrayListResult.code && null != arrayListResult.data) {
                            if (arrayListResult.data.size() > 0) {
                                // A first-page response clears the list and overwrites the cache,
                                // while later pages are appended. Example: 10 moods loaded, and a
                                // next page of 4 makes 14, which is not below NUM, so the state
                                // stays STATE_MORE.
                                if (-1 == flag) {
                                    moodList.clear();
                                    oldTimeActivity.cache.put(TAG, arrayListResult.data);
                                }
                                moodList.addAll(arrayListResult.data);

                                Log.i(TAG, "moods size = " + arrayListResult.data.size());

                                if (moodList.size() < NUM) {
                                    recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_NO_MORE);
                                } else {
                                    recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_MORE);
                                }

                                loadUserInfo(arrayListResult.data);
                                isContentLike(arrayListResult.data);
                            } else {
                                // An empty page means the server has nothing more.
                                recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_NO_MORE);
                            }
                        }
                    }
                });
    }

    private void loadUserInfo(ArrayList<MoodPublic> moods) {
        for (MoodPublic mood : moods) {
            loadUserInfo(mood);
        }
    }

    private void loadUserInfo(MoodPublic mood) {
        // Moods with user_id 0 are skipped.
        if (null != mood && 0 != mood.user_id) {
            UserInfo userInfo = loadUserInfoByCache(mood);

            // Cached info with id 0 counts as missing and is fetched with notification.
            if (null != userInfo && 0 != userInfo.id) {
                mood.userInfo = userInfo;
                recyclerView.getAdapter().notifyDataSetChanged();

                // refresh the cached user info once per user
                if (!userIds.contains(mood.user_id)) {
                    loadUserInfoByNetwork(mood, false);
                }
            } else {
                // With true, the fetched info is attached to the mood and the list is redrawn.
                // With false, only the cache is updated, so the screen keeps showing the cached
                // info until a later load.
                loadUserInfoByNetwork(mood, true);
            }
        }
    }

    private UserInfo loadUserInfoByCache(MoodPublic mood) {
        UserInfo userInfo = null;
        try {
            userInfo = (UserInfo) oldTimeActivity.cache.getAsObject(TAG + mood.user_id);
        } catch (RuntimeException e) {
            MyLog.w(TAG, e.toString());
            oldTimeActivity.cache.remove(TAG + mood.user_id);
        }
        return userInfo;
    }

    private void loadUserInfoByNetwork(final MoodPublic mood, final boolean isNotify) {
        // The id is recorded before the request, so a failed refresh is not retried through the
        // cached path.
        userIds.add(mood.user_id);

        RetrofitSingleton.getApiService(getContext())
                .getUserInfo(mood.user_id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Result<UserInfo>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        RetrofitSingleton.showFailureInfo(e, oldTimeActivity.coordinatorLayout);
                    }

                    @Override
                    public void onNext(Result<UserInfo> userInfoResult) {
                        // A successful result always rewrites the author's cache entry, whether or
                        // not the mood is updated.
                        if (1 == userInfoResult.code && 0 != userInfoResult.data.id) {
                            if (isNotify) {
                                mood.userInfo = userInfoResult.data;
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }
                            oldTimeActivity.cache.put(TAG + mood.user_id, userInfoResult.data);
                        }
                    }
                });
    }

    /**
     * The server's reply is ignored; only a failure is shown to the user.
     */
    public void addContentLike(int contentId) {
        RetrofitSingleton.getApiService(getContext())
                .addContentLike(contentId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Result<String>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        RetrofitSingleton.showFailureInfo(e, oldTimeActivity.coordinatorLayout);
                    }

                    @Override
                    public void onNext(Result<String> result) {
                    }
                });
    }

    /**
     * Sends one request per mood in the page.
     */
    private void isContentLike(ArrayList<MoodPublic> moods) {
        for (MoodPublic mood : moods) {
            isContentLike(mood.content_id, mood);
        }
    }

    public void isContentLike(int contentId, final MoodPublic mood) {
        RetrofitSingleton.getApiService(getContext())
                .isContentLike(contentId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Result<Boolean>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Result<Boolean> booleanResult) {
                        // Only a true answer sets isLike; a false answer leaves the flag as it
                        // was, and errors are ignored.
                        if (1 == booleanResult.code) {
                            if (booleanResult.data) {
                                mood.isLike = true;
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }
                    }
                });
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh goes straight to the network for the first page, without reading the
        // cache.
        loadMoodsByNetwork(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set 500 ms after resume through message 2.
        handler.sendEmptyMessageDelayed(2, 500);
    }

    /**
     * Message 0 hides the refresh spinner, 1 shows it and 2 sets the title; other codes do
     * nothing.
     */
    class OldTimePublicHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    swipeRefreshLayout.setRefreshing(false);
                    break;
                case 1:
                    swipeRefreshLayout.setRefreshing(true);
                    break;
                case 2:
                    oldTimeActivity.setTitle(R.string.fragment_oldtime_public);
                    break;
                default:
                    break;
            }
        }
    }
}
