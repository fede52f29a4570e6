/*
 * Shows the signed-in user's private moods in a paging list with pull-to-refresh, and sets the
 * host activity's title to the month of the mood at the top of the screen. On first view creation,
 * cached moods are shown at once, with pending publishes from the activity's service placed ahead
 * of them, and then the first page is fetched from the network using flag -1. Later pages pass the
 * last mood's content_id as the flag. Spinner, reload and title updates go through a Handler by
 * message code. moodList is the shared list that every load path rebuilds or extends.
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
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.R;
import com.calvavik.common.Result;
import com.calvavik.common.RetrofitSingleton;
import com.calvavik.component.utils.MyLog;
import com.calvavik.component.utils.RecyclerViewUtil;
import com.calvavik.component.utils.Time;
import com.calvavik.component.widget.LoadMoreRecyclerView;
import com.calvavik.modules.oldtime.MoodDetailsActivity;
import com.calvavik.modules.oldtime.OldTimeActivity;
import com.calvavik.modules.oldtime.domain.MoodPublish;
import com.calvavik.modules.oldtime.fragment.adapter.PrivateAdapter;
import com.calvavik.modules.oldtime.fragment.domain.Mood;
import com.calvavik.modules.user.LoginActivity;

import java.util.ArrayList;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class OldTimePrivateFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = OldTimePrivateFragment.class.getSimpleName();
    private RelativeLayout mainLayout;
    private TextView unLogin;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadMoreRecyclerView recyclerView;
    public OldTimeActivity oldTimeActivity;
    private String title;

    public ArrayList<Mood> moodList;
    /**
     * Page size sent to the server, and also the threshold for paging: a list holding fewer than
     * 10 entries after a load is marked as having no more.
     */
    private final int NUM = 10;     // 一次加载 10 条数据

    /**
     * Created in the constructor, so the no-argument Handler binds to the Looper of whichever
     * thread constructs the fragment.
     */
    private OldTimePrivateHandler handler;
    private PrivateAdapter adapter;

    public OldTimePrivateFragment() {
        moodList = new ArrayList<>(NUM);
        handler = new OldTimePrivateHandler();
    }

    /**
     * Message codes: 0 stops the refresh spinner, 1 starts it, 2 reloads from the first page, and
     * 3 reapplies the saved title.
     */
    class OldTimePrivateHandler extends Handler {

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
                case 2: // loadMoods from MoodPublish;
                    loadMoods(-1);
                    break;
                case 3: // change title
                    // Posted 500 ms after onResume, and reapplies the title that onPause read back
                    // from the activity.
                    oldTimeActivity.setTitle(title);
                    break;
            }
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment must be attached to an OldTimeActivity; any other host throws
        // ClassCastException here.
        oldTimeActivity = (OldTimeActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout is kept and reused, so the setup, listeners and initial load run
        // only on the first call.
        if (null == mainLayout) {
            mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_oldtime_private, container, false);
            title = getResources().getString(R.string.fragment_oldtime_private);
            initView();
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.addItemDecoration(new RecyclerViewUtil.SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.recyclerView_item)));
            adapter = new PrivateAdapter(this);
            recyclerView.setAdapter(adapter);
            swipeRefreshLayout.setOnRefreshListener(this);
            final LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {   // 当停止滚动
                        int curItem = manager.findFirstCompletelyVisibleItemPosition();
                        // The first fully visible position is shifted down by one before indexing
                        // moodList. For example, position 3 selects moodList[2], while position 0
                        // or -1 (nothing fully visible) gives a negative index and the default
                        // title.
                        setTitleView(curItem - 1);
                    }
                }
            });
            recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {

                @Override
                public void onLoadMore() {
                    // Paging uses the content_id of the last loaded mood as the flag sent to the
                    // server.
                    getMoodsByNetwork(moodList.get(moodList.size() - 1).content_id);
                }
            });
            // Cached data appears immediately while the network request runs, and message 1 shows
            // the spinner until onCompleted or onError sends 0.
            loadMoods(-1);
            handler.sendEmptyMessage(1);
        }
        return mainLayout;
    }

    private void initView() {
        swipeRefreshLayout = (SwipeRefreshLayout) mainLayout.findViewById(R.id.swipeRefreshLayout);
        recyclerView = (LoadMoreRecyclerView) mainLayout.findViewById(R.id.recyclerView);
        unLogin = (TextView) mainLayout.findViewById(R.id.un_login);
        unLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oldTimeActivity.startLoginActivity();
            }
        });
    }

    // 注意当数据为空的时候
    private void setTitleView(int position) {
        // Out-of-range positions, including every position when the list is empty, fall back to
        // the fragment's default title string.
        if (position >= 0 && position < moodList.size()) {
            title = Time.getTime("yyyy年MM月", moodList.get(position).create_time);
        } else {
            title = getResources().getString(R.string.fragment_oldtime_private);
        }
        oldTimeActivity.setTitle(title);
    }

    public void loadMoods(int flag) {
        // Only a first-page load (-1) consults the cache, and only a non-empty cache replaces the
        // list. The network request below is made in every case.
        if (-1 == flag) {
            ArrayList<Mood> moods = getMoodsByCache();
            if (null != moods && 0 < moods.size()) {
                moodList.clear();
                loadMoodPublish();
                moodList.addAll(moods);
                // The count includes pending publishes: 2 pending plus 7 cached gives 9, which is
                // under 10, so no more pages are offered.
                if (moodList.size() < NUM) {
                    recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_NO_MORE);
                } else {
                    recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_MORE);
                }
            }
        }
        getMoodsByNetwork(flag);
    }

    public void notifyMoodPublishResult() {
        // The one-second delay comes before the first-page reload that message 2 triggers.
        handler.sendEmptyMessageDelayed(2, 1000);
    }

    private void loadMoodPublish() {
        // Callers run this right after clearing moodList, so pending publishes always sit above
        // the server moods.
        if (oldTimeActivity.otService != null
                && oldTimeActivity.otService.moodPublishes != null
                && !oldTimeActivity.otService.moodPublishes.isEmpty()) {
            for (MoodPublish moodPublish : oldTimeActivity.otService.moodPublishes) {
                moodList.add(moodPublish.getMood());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 covers three returns: 322 reloads after a publish, a login success reloads
        // with the spinner, and a details result with "del" removes that row.
        if (requestCode == 100) {
            if (resultCode == 322) {
                notifyMoodPublishResult();
            } else if (resultCode == LoginActivity.RESULT_LOGIN_SUCCESS_CODE) {
                loadMoods(-1);
                handler.sendEmptyMessage(1);
            } else if (resultCode == MoodDetailsActivity.RESULT_MOOD_DETAILS_CODE) {
                if (data.getBooleanExtra("del", false)) {
                    int position = data.getIntExtra("position", -1);
                    // Rejects -1 and stale positions past the end of the list before removing the
                    // row.
                    if (position != -1 && position < moodList.size()) {
                        moodList.remove(position);
                        recyclerView.getAdapter().notifyItemRemoved(position);
                    }
                }
            }
        }
    }

    public void deleteMoodPublish(Mood mood) {
        MoodPublish moodPublish = getMoodPublish(mood);
        if (null != moodPublish) {
            oldTimeActivity.otService.removeMoodPublishes(moodPublish);
        }
    }

    public void publishMood(Mood mood) {
        MoodPublish moodPublish = getMoodPublish(mood);
        if (null != moodPublish) {
            oldTimeActivity.otService.publishMood(moodPublish, false);
        }
    }

    /**
     * Matches a mood to a pending publish by comparing create_time with MoodPublish.time, and
     * returns the first match. It returns null if the mood, its time, the service or the publish
     * list is missing or empty.
     */
    private MoodPublish getMoodPublish(Mood mood) {
        if (null != mood
                && null != mood.create_time && !mood.create_time.isEmpty()
                && null != oldTimeActivity.otService
                && null != oldTimeActivity.otService.moodPublishes && !oldTimeActivity.otService.moodPublishes.isEmpty()) {
            for (MoodPublish moodPublish : oldTimeActivity.otService.moodPublishes) {
                if (mood.create_time.equals(moodPublish.time)) return moodPublish;
            }
        }
        return null;
    }

    private ArrayList<Mood> getMoodsByCache() {
        ArrayList<Mood> moods = null;
        try {
            // Read under the key TAG, the same key onNext writes with put.
            moods = (ArrayList) oldTimeActivity.cache.getAsObject(TAG);
        } catch (RuntimeException e) {
            MyLog.w(TAG, e.toString());
            oldTimeActivity.cache.remove(TAG);
        }
        return moods;
    }

    private void getMoodsByNetwork(final int flag) {
        // Because observeOn comes before map, both map and the Observer run on the main thread,
        // which lets them touch views. subscribeOn moves the request itself onto the io scheduler.
        RetrofitSingleton.getApiService(getContext()).getContentMoodPrivate(flag, NUM)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map(new Func1<Result<ArrayList<Mood>>, ArrayList<Mood>>() {
                    @Override
                    public ArrayList<Mood> call(Result<ArrayList<Mood>> listResult) {
                        ArrayList<Mood> moods = null;
                        // Code 1 hides the login prompt and passes the data on. Code -2 and any
                        // other code emit null, which onNext treats as a failure only when paging.
                        switch (listResult.code) {
                            case 1:
                                unLogin.setVisibility(View.GONE);
                                moods = listResult.data;
                                break;
                            case -2:
                                // On a session problem the service logs in again. Success repeats
                                // the same request with the same flag, while failure shows the
                                // login prompt and opens the login screen.
                                oldTimeActivity.otService.userLogin(oldTimeActivity.otService.new CallbackUserLogin() {
                                    @Override
                                    public void success(String msg) {
                                        getMoodsByNetwork(flag);
                                    }

                                    @Override
                                    public void fail(String msg) {
                                        unLogin.setVisibility(View.VISIBLE);
                                        oldTimeActivity.startLoginActivity();
                                        oldTimeActivity.showTipSnack(msg);
                                    }

                                    @Override
                                    public void error(Throwable e) {
                                        RetrofitSingleton.showFailureInfo(e, oldTimeActivity.coordinatorLayout);
                                        MyLog.e(TAG, e.toString());
                                    }
                                });
                                break;
                        }
                        return moods;
                    }
                })
                .subscribe(new Observer<ArrayList<Mood>>() {
                    @Override
                    public void onCompleted() {
                        // Runs after a normal finish and stops the spinner. onError stops it too,
                        // since onCompleted is not called after an error.
                        handler.sendEmptyMessage(0);
                    }

                    @Override
                    public void onError(Throwable e) {
                        RetrofitSingleton.showFailureInfo(e, oldTimeActivity.coordinatorLayout);
                        handler.sendEmptyMessage(0);
                        // A failed first-page load leaves the current list as it is; only a failed
                        // page load marks the list footer as failed.
                        if (-1 != flag) {
                            recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_FAIL);
                        }
                        MyLog.e(TAG, e.toString());
                    }

                    @Override
                    public void onNext(ArrayList<Mood> moods) {
                        if (moods != null) {
                            // A first-page result replaces the list even when it is empty, while
                            // an empty later page just ends paging.
                            if (moods.size() > 0 || -1 == flag) {
                                if (-1 == flag) {
                                    moodList.clear();
                                    loadMoodPublish();
                                    // Only the server moods are cached, not the pending publishes,
                                    // so loadMoods can add publishes again in front of a cached
                                    // copy.
                                    oldTimeActivity.cache.put(TAG, moods);
                                }
                                moodList.addAll(moods);
                                Log.i(TAG, "moods size = " + moods.size());
                                if (moodList.size() < NUM) {
                                    recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_NO_MORE);
                                } else {
                                    recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_MORE);
                                }
                            } else {
                                recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_NO_MORE);
                            }
                        } else {
                            if (-1 != flag) {
                                recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_FAIL);
                            }
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The delay lets the saved title be set after the activity resumes.
        handler.sendEmptyMessageDelayed(3, 500);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the activity's current title so that message 3 can restore it after onResume.
        title = oldTimeActivity.getTitle().toString();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh fetches the first page from the network without showing cached data
        // first.
        getMoodsByNetwork(-1);
    }
}
