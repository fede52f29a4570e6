/*
 * Shows one mood post with its author and a paged list of comments, and lets the user comment,
 * delete their own post or report it. Loading starts from the intent's user and content IDs: user
 * info and mood content are each read from a cache first and then fetched over the network, one
 * step chaining to the other, and only the last step of that chain loads the first comment page.
 * Network calls run on the IO scheduler and deliver on the main thread, where they update the
 * shared fields and notify the adapter. A Handler stops or starts the refresh spinner and reveals
 * menu items after a delay, and finish() hands the mood back to the caller.
 */
package com.calvavik.modules.oldtime;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.calvavik.R;
import com.calvavik.base.BaseActivity;
import com.calvavik.common.Result;
import com.calvavik.common.RetrofitSingleton;
import com.calvavik.component.utils.MyLog;
import com.calvavik.component.utils.RecyclerViewUtil;
import com.calvavik.component.utils.SharedPreferencesUtil;
import com.calvavik.component.widget.LoadMoreRecyclerView;
import com.calvavik.modules.oldtime.adapter.MoodDetailsAdapter;
import com.calvavik.modules.oldtime.domain.Comment;
import com.calvavik.modules.oldtime.fragment.OldTimePublicFragment;
import com.calvavik.modules.oldtime.fragment.domain.MoodPublic;
import com.calvavik.modules.oldtime.fragment.domain.UserInfo;

import java.util.ArrayList;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Description: 心情详情 -> 详情、评论。
 */

public class MoodDetailsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Also the prefix of both cache keys: TAG + 5 for user 5 and TAG + "content" + 9 for mood 9.
     */
    private final String TAG = MoodDetailsActivity.class.getSimpleName();

    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadMoreRecyclerView recyclerView;
    /**
     * The same list instance is handed to the adapter; it is only cleared and appended in place,
     * never replaced.
     */
    private ArrayList<Comment> comments;
    private MoodDetailsAdapter adapter;
    private RelativeLayout progress;
    /**
     * Stays null until onCreateOptionsMenu runs; showMenu(int) does nothing while it is null.
     */
    private Menu menu;//制作转发页面和心情广场调用的详情页面菜单选项的不同
    /**
     * Receives code 0 to stop and 1 to start the refresh spinner, and 2 to reveal a menu item.
     */
    private MoodDetailsHandler handler;
    private EditText editText;
    private Button send; //发表评论

    /**
     * Stays 0 when the intent has no user ID; the author is then taken from the loaded mood
     * instead.
     */
    private int userId;//发表心情的用户ID
    /**
     * A value of 0 means no mood, and every loader and menu action skips it.
     */
    private int contentId = 0;//心情ID
    private UserInfo userInfo;//发表心情的用户信息
    private MoodPublic mood;//发表的心情信息
    /**
     * Comment page size: a page shorter than this marks the end of the list.
     */
    private final int NUM = 10;
    private final String CACHE_INFORM = "inform";
    /**
     * Intent key for the entry source; the report item is shown only when its value equals
     * OldTimePublicFragment's simple name.
     */
    public static final String BOOT_TAG = "boot_tag";
    private String bootTag;

    public static final String USER_ID = "user_id";
    public static final String CONTENT_ID = "content_id";
    public static final String INTENT_MOOD = "mood";
    public static final String INTENT_DELETE = "del";
    public static final String INTENT_POSITION = "position";
    /**
     * Set on every finish, whether or not anything changed.
     */
    public static final int RESULT_MOOD_DETAILS_CODE = 325;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mood_details);
        setToolBar();
        showHomeAsUp();

        // Must run before initView and loading, which read userId, contentId and bootTag.
        loadIntentData();//设置初始数据
        comments = new ArrayList<>(NUM);
        handler = new MoodDetailsHandler();
        initView(); //设置控件及控件属性

        recyclerView.setLayoutManager(new LinearLayoutManager(this));//设置线性布局
        recyclerView.addItemDecoration(new RecyclerViewUtil.SpaceItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.recyclerView_item)));
        // Needs the comments list created above, since the adapter is given that instance.
        adapter = new MoodDetailsAdapter(this, comments);//设置适配器
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(this);//设置下拉刷新
        recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() { //设置加载更多
            @Override
            public void onLoadMore() {
                // Uses the ID of the last comment held as the paging cursor; with no comments yet
                // nothing is requested, because the first page comes from loadComment(-1).
                if (!comments.isEmpty()) {
                    loadComment(comments.get(comments.size() - 1).id);
                }
            }
        });

        // Starts the cache and network chain that fills the header and then the first comment
        // page.
        loadMoodDetails(); //设置加载心情数据
    }

    @Override
    protected void initView() {
        super.initView();
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        recyclerView = (LoadMoreRecyclerView) findViewById(R.id.recyclerView);
        progress = (RelativeLayout) findViewById(R.id.progress);
        editText = (EditText) findViewById(R.id.editText);
        send = (Button) findViewById(R.id.send);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addContentComment();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mood_details, menu);
        // Position 0 is treated as delete and position 1 as report; delete stays hidden until
        // showMenu finds that the viewer is the author.
        menu.getItem(0).setVisible(false);//隐藏删除按钮
        if (!OldTimePublicFragment.class.getSimpleName().equals(bootTag)) { //非心情广场进入时隐藏举报按钮
            menu.getItem(1).setVisible(false);
        }
        // Kept so items can be revealed later from the handler.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSuccess = true;
        switch (item.getItemId()) {
            case R.id.action_mood_del:
                deleteMood(contentId); //删除心情
                break;
            case R.id.action_mood_inform:
                addInformInfo(contentId);
                break;
            default:
                // Other items fall through to the base class and its answer is returned.
                isSuccess = super.onOptionsItemSelected(item);
                break;
        }
        return isSuccess;
    }

    /**
     * 显示发表者本人的"删除"选项
     */
    private void showMenu(int id) {
        // Drops the request when the menu is not yet created or has no item at that index.
        if (menu!=null && menu.size() > id) {
            menu.getItem(id).setVisible(true);
        }
    }

    /**
     * Posts code 2 with the item index in arg1; after 1000 ms the handler calls showMenu(int),
     * which by then can find the menu if onCreateOptionsMenu has run.
     */
    private void showMenuDelay(int id) {
        Message message = new Message();
        message.arg1 = id;
        message.what = 2;
        handler.sendMessageDelayed(message, 1000);
    }

    private void showMenu() {
        // Compares the intent's user ID with the stored login ID; e.g. both 5 reveals item 0,
        // delete, after the delay.
        if (userId == SharedPreferencesUtil.getUserId()) {
            showMenuDelay(0);
        }
    }

    @Override
    public void onRefresh() {
        // Refetches with isNotify and isLoadUserInfo both true, so the new mood replaces the old
        // one, the author is reloaded through loadUserInfo(mood.user_id, false), and that step
        // reloads the first comment page.
        loadMoodContentByNetwork(contentId, true, true);//加载心情详情
    }

    /**
     * Current author info for the header; null until a cache hit or a successful fetch sets it.
     */
    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * 把心情数据返回给上一页面
     */
    @Override
    public void finish() {
        // Reuses the launching intent so an INTENT_DELETE flag set by deleteMood travels back
        // together with the mood.
        Intent intent = getIntent();
        if (mood != null) intent.putExtra(INTENT_MOOD, mood);
        setResult(RESULT_MOOD_DETAILS_CODE, intent);
        super.finish();
    }

    public MoodPublic getMood() {
        return mood;
    }

    /**
     * 加载Intent数据
     */
    private void loadIntentData() {
        // Missing extras default to 0, and bootTag to null, which the loaders treat as nothing to
        // load.
        userId = getIntent().getIntExtra(USER_ID, 0);
        contentId = getIntent().getIntExtra(CONTENT_ID, 0);
        bootTag = getIntent().getStringExtra(BOOT_TAG);
        MyLog.i(TAG, USER_ID + "=" + userId + "   " + CONTENT_ID + contentId);
        MyLog.i(TAG, "bootTag=" + bootTag);
    }

    /**
     * 加载心情详情
     */
    private void loadMoodDetails() {
        // With no user ID the mood is loaded first and supplies its author's ID; otherwise the
        // author is loaded first and then the mood. Either way the second step ends the chain and
        // starts the comments.
        if (contentId != 0) {
            if (userId == 0) {
                loadMoodContent(contentId, true);
            } else {
                loadUserInfo(userId, true);
            }
        }
    }

    /**
     * 加载用户信息。优先加载缓存
     *
     * @param isLoadContent 是否加载用户发表内容
     */
    private void loadUserInfo(int userId, boolean isLoadContent) {
        if (userId != 0) {
            UserInfo userInfo = loadUserInfoByCache(userId); //先加载缓存
            // A cached entry with id 0 counts as a miss.
            if (userInfo != null && userInfo.id != 0) { //若缓存中有，加载缓存数据
                this.userInfo = userInfo;
                if (isLoadContent) {
                    // Continues to the mood; that step will hide the progress and load comments.
                    loadMoodContent(contentId, false);
                } else {
                    // End of the chain: the mood is already in place, so show the header and
                    // request the first comment page.
                    recyclerView.getAdapter().notifyDataSetChanged();
                    progress.setVisibility(View.GONE);
                    loadComment(-1);
                }
                // Background refresh: isNotify false leaves the screen on the cached data and only
                // rewrites the cache.
                loadUserInfoByNetwork(userId, false, false);
            } else {
                // Cache miss: the fetch updates the screen and continues the chain; e.g. user 5
                // with nothing cached runs loadUserInfoByNetwork(5, true, true), then
                // loadMoodContent(contentId, false), and on another miss loadMoodContentByNetwork
                // with isNotify true, which hides the progress and loads comments.
                loadUserInfoByNetwork(userId, true, isLoadContent);
            }
        }
    }

    /**
     * 加载用户信息缓存
     */
    private UserInfo loadUserInfoByCache(int userId) {
        UserInfo userInfo = null;
        try {
            userInfo = (UserInfo) cache.getAsObject(TAG + userId);
        } catch (RuntimeException e) {
            MyLog.w(TAG, e.toString());
            cache.remove(TAG + userId);
        }
        return userInfo;
    }

    /**
     * 加载网络用户数据
     *
     * @param isNotify      是否通知刷新界面
     * @param isLoadContent 加载完用户数据后是否加载心情数据
     */
    private void loadUserInfoByNetwork(final int userId, final boolean isNotify, final boolean isLoadContent) {
        // Subscribed on the IO scheduler and observed on the main thread, so the callbacks below
        // may touch views.
        RetrofitSingleton.getApiService(this)
                .getUserInfo(userId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Result<UserInfo>>() {
                    @Override
                    public void onCompleted() {
                        // Code 0 stops the pull-to-refresh spinner after every finished request,
                        // successful or not.
                        handler.sendEmptyMessage(0);//停止刷新
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the chain stops here, so the mood and comments are not
                        // loaded.
                        progress.setVisibility(View.GONE);
                        RetrofitSingleton.showFailureInfo(e, coordinatorLayout);
                        handler.sendEmptyMessage(0);//停止刷新
                    }

                    @Override
                    public void onNext(Result<UserInfo> userInfoResult) {
                        // Only code 1 with a non-zero user ID is accepted; anything else leaves
                        // the field and the cache untouched.
                        if (userInfoResult.code == 1 && userInfoResult.data.id != 0) {
                            // The field is replaced only when notifying, so a background refresh
                            // does not change the displayed author; it only updates the cache for
                            // the next load.
                            if (isNotify) {
                                userInfo = userInfoResult.data;
                                recyclerView.getAdapter().notifyDataSetChanged();//通知数据更新
                            }
                            if (isLoadContent) {
                                loadMoodContent(contentId, false);
                            }
                            // Only the last step of the chain hides the progress and starts
                            // comments, so this runs once per chain.
                            if (isNotify && !isLoadContent) {
                                progress.setVisibility(View.GONE);//隐藏加载进度条
                                loadComment(-1);//加载第一次评论
                            }

                            //成功才缓存
                            cache.put(TAG + userId, userInfoResult.data);
                        }
                    }
                });
    }

    /**
     * 加载心情内容。优先加载缓存
     *
     * @param isLoadUserInfo 是否加载用户信息
     */
    private void loadMoodContent(final int contentId, boolean isLoadUserInfo) {
        // Mirrors loadUserInfo for the mood: cache first, then either a silent network refresh or,
        // on a miss, a notifying fetch that continues the chain.
        if (contentId != 0) {
            MoodPublic mood = loadMoodContentByCache(contentId);//先加载缓存
            // A cached mood with mood_id 0 counts as a miss.
            if (mood != null && mood.mood_id != 0) { //若缓存中有，加载缓存数据
                this.mood = mood;
                if (isLoadUserInfo) {
                    // The author ID comes from the cached mood, not from the intent.
                    loadUserInfo(mood.user_id, false);
                } else {
                    recyclerView.getAdapter().notifyDataSetChanged();//通知数据更新
                    progress.setVisibility(View.GONE);//隐藏加载进度条
                    loadComment(-1);//加载第一次评论
                }
                // Background refresh that only rewrites the cache and rechecks the follow state.
                loadMoodContentByNetwork(contentId, false, false);
            } else {
                loadMoodContentByNetwork(contentId, true, isLoadUserInfo);
            }
        }
    }

    /**
     * 加载心情内容缓存
     */
    private MoodPublic loadMoodContentByCache(int contentId) {
        MoodPublic mood = null;
        try {
            mood = (MoodPublic) cache.getAsObject(TAG + "content" + contentId);
        } catch (RuntimeException e) {
            MyLog.w(TAG, e.toString());
            // Removing the unreadable entry makes the next load fetch from the network.
            cache.remove(TAG + "content" + contentId);
        }
        return mood;
    }

    /**
     * 加载网络心情数据
     *
     * @param isNotify 是否通知刷新界面
     */
    private void loadMoodContentByNetwork(final int contentId, final boolean isNotify, final boolean isLoadUserInfo) {
        // Same threading as the user fetch: IO for the request, main thread for the callbacks.
        RetrofitSingleton.getApiService(this)
                .getContentMoodDetails(contentId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Result<MoodPublic>>() {
                    @Override
                    public void onCompleted() {
                        handler.sendEmptyMessage(0);//停止刷新
                    }

                    @Override
                    public void onError(Throwable e) {
                        progress.setVisibility(View.GONE);
                        RetrofitSingleton.showFailureInfo(e, coordinatorLayout);
                        handler.sendEmptyMessage(0);//停止刷新
                    }

                    @Override
                    public void onNext(Result<MoodPublic> moodResult) {
                        // Code 1 is success, -2 an expired token, and any other code shows the
                        // server message.
                        if (moodResult.code == 1) {
                            if (moodResult.data != null) {
                                if (isNotify) {
                                    // Replaced only when notifying, so a background refresh keeps
                                    // the cached mood on screen.
                                    mood = moodResult.data;
                                    recyclerView.getAdapter().notifyDataSetChanged();//通知数据更新
                                }
                                if (isLoadUserInfo) {
                                    // Loads the author named by the mood; loadUserInfo then ends
                                    // the chain with the comments.
                                    loadUserInfo(mood.user_id, false);
                                }
                                if (isNotify && !isLoadUserInfo) {
                                    progress.setVisibility(View.GONE);//隐藏加载进度条
                                    loadComment(-1);//加载第一次评论
                                }

                                //成功才缓存
                                cache.put(TAG + "content" + contentId, moodResult.data);
                                // Runs after each successful fetch; its answer only sets isLike on
                                // the mood object passed in.
                                isContentLike(contentId, mood);//查询心情是否已关注
                            }
                        } else if (moodResult.code == -2) { // TOKEN过期
                            // Logs in again and, on success, repeats this same request with the
                            // same flags; a failed login shows the message and opens the login
                            // screen.
                            otService.userLogin(otService.new CallbackUserLogin() {
                                @Override
                                public void success(String data) {
                                    loadMoodContentByNetwork(contentId, isNotify, isLoadUserInfo);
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

                        } else {
                            showTipSnack(moodResult.msg);
                        }
                    }
                });
    }

    /**
     * 添加心情关注
     */
    public void addContentLike(int contentId) {
        // The response body is ignored; only failures are reported.
        RetrofitSingleton.getApiService(this)
                .addContentLike(contentId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Result<String>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        RetrofitSingleton.showFailureInfo(e, coordinatorLayout);
                    }

                    @Override
                    public void onNext(Result<String> result) {
                    }
                });
    }

    /**
     * 查询心情是否已关注
     */
    public void isContentLike(int contentId, final MoodPublic mood) {
        // Errors are ignored; only code 1 with a true answer marks the mood as followed and
        // refreshes the list.
        RetrofitSingleton.getApiService(this)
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
                        if (booleanResult.code == 1 && booleanResult.data) {
                            mood.isLike = true;
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * 加载评论
     */
    private void loadComment(final int flag) {
        // Runs on every comment load, so the author's delete item is scheduled once the header is
        // in place.
        showMenu(); //显示删除菜单
        // No request when the mood is missing or its comment count is 0, so a mood without
        // comments never shows the loading footer.
        if (mood != null && mood.comment != 0) {
            // The loading footer is set here only before the first page arrives.
            if (comments.size() == 0) recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_MORE);//加载中
            loadCommentFromNetwork(flag);
        }
    }

    /**
     * 加载网络评论信息
     *
     * @param flag 分页标记，-1 为首次加载，否则为最后一条评论的ID
     */
    private void loadCommentFromNetwork(final int flag) {
        // flag -1 asks for the first page and any other value is the ID of the last comment held;
        // NUM limits the page to 10.
        RetrofitSingleton.getApiService(this)
                .getContentComment(contentId, flag, NUM)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Result<ArrayList<Comment>>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        RetrofitSingleton.showFailureInfo(e, coordinatorLayout);
                        // First-page failures only show the error; later pages also switch the
                        // footer to the failed state.
                        if (-1 != flag) recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_FAIL);//加载失败
                        MyLog.e(TAG, e.toString());
                    }

                    @Override
                    public void onNext(Result<ArrayList<Comment>> arrayListResult) {
                        if (arrayListResult.code == 1) {
                            if (arrayListResult.data != null) {
                                // An empty page ends paging without clearing, so comments already
                                // shown stay.
                                if (arrayListResult.data.isEmpty()) {
                                    recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_NO_MORE);//没有更多数据
                                } else {
                                    // A first page replaces the list and later pages append; e.g.
                                    // a page of 7 ends paging, while a full page of 10 keeps the
                                    // footer loading for the next onLoadMore.
                                    if (flag == -1) comments.clear();
                                    comments.addAll(arrayListResult.data);
                                    if (arrayListResult.data.size() < NUM) {
                                        recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_NO_MORE);//没有更多数据
                                    } else {
                                        recyclerView.notifyDataChange(LoadMoreRecyclerView.STATE_MORE);//加载中
                                    }
                                }
                            }
                        } else {
                            showTipSnack(arrayListResult.msg);
                        }
                    }
                });
    }

    /**
     * 发表评论
     */
    private void addContentComment() {
        String text = editText.getText().toString();
        // An empty entry shows a tip dialog instead of sending.
        if (text != null && !text.isEmpty()) {
            showProgressDialog("正在添加评论..");
            closeKeyboard(editText, this);
            // Input and the send button stay disabled while the request runs, so the same comment
            // cannot be sent twice; onCompleted and onError re-enable them.
            editText.setClickable(false);
            editText.setEnabled(false);
            send.setEnabled(false);
            RetrofitSingleton.getApiService(this)
                    .addContentComment(contentId, text)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Observer<Result<String>>() {
                        @Override
                        public void onCompleted() {
                            dismissProgressDialog();
                            editText.setEnabled(true);
                            send.setEnabled(true);
                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissProgressDialog();
                            editText.setEnabled(true);
                            send.setEnabled(true);
                            RetrofitSingleton.showFailureInfo(e, coordinatorLayout);
                        }

                        @Override
                        public void onNext(Result<String> result) {
                            // After a re-login this method runs again and re-reads the field,
                            // which still holds the comment because it is cleared only on success.
                            if (result.code == -2) { // TOKEN过期
                                otService.userLogin(otService.new CallbackUserLogin() {
                                    @Override
                                    public void success(String data) {
                                        addContentComment();
                                    }

                                    @Override
                                    public void fail(String msg) {
                                        startLoginActivity();
                                    }

                                    @Override
                                    public void error(Throwable e) {
                                        RetrofitSingleton.showFailureInfo(e, coordinatorLayout);
                                    }
                                });
                            } else if (result.code == 1) {
                                editText.setText("");
                                // Bumping the count keeps loadComment's non-zero check from
                                // skipping the reload for a first comment; e.g. 0 becomes 1 and
                                // page -1 is fetched.
                                if (mood != null) mood.comment++;
                                loadComment(-1);
                            }
                        }
                    });
        } else {
            showTipDialog("请填写评论内容！");
        }
    }

    /**
     * 删除心情
     *
     * @param contentId 心情主键ID
     */
    private void deleteMood(final int contentId) {
        // Nothing happens for content ID 0; otherwise the request is sent only after the user
        // confirms.
        if (contentId != 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage("删除后将无法恢复！");
            dialog.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProgressDialog("正在删除..");
                    dialog.dismiss();
                    RetrofitSingleton.getApiService(MoodDetailsActivity.this)
                            .deleteContentMood(contentId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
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
                                    if (result.code == 1) {
                                        // finish() then returns this flag together with the mood
                                        // under RESULT_MOOD_DETAILS_CODE.
                                        getIntent().putExtra(INTENT_DELETE, true);//删除成功,告诉前一页面处理数据
                                        finish();
                                    } else {
                                        showTipSnack(result.msg);
                                    }
                                }
                            });
                }
            });
            dialog.setNegativeButton("取消", null);
            dialog.show();
        }
    }

    /**
     * 添加举报
     */
    private void addInformInfo(final int contentId) {
        if (contentId != 0) {
            // A per-content local flag blocks repeat reports; it is set only after the server
            // accepts a report.
            boolean isInform = SharedPreferencesUtil.getIsInform(contentId);
            if (isInform) {
                showTipSnack("你已经举报过了！");
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage("确定举报？");
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Integer userId = SharedPreferencesUtil.getUserId();
                        // A stored user ID of 0 is sent as null instead.
                        if (userId == 0) userId = null;
                        RetrofitSingleton.getApiService(MoodDetailsActivity.this)
                                .addInform(contentId, userId)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .subscribe(new Observer<Result>() {
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        RetrofitSingleton.showFailureInfo(e, coordinatorLayout);
                                    }

                                    @Override
                                    public void onNext(Result result) {
                                        if (result.code == 1) {
                                            showTipSnack("举报成功");
                                            // Recorded only on success, so a failed report can be
                                            // retried.
                                            SharedPreferencesUtil.setIsInform(contentId, true);
                                        } else {
                                            showTipSnack(result.msg);
                                        }
                                    }
                                });
                    }
                });
                dialog.setNegativeButton("取消", null);
                dialog.show();
            }
        }
    }

    /**
     * 处理刷新动画及菜单显示
     */
    class MoodDetailsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Created in onCreate on the main thread, so both network callbacks and delayed posts
            // reach views through it; unknown codes are ignored.
            switch (msg.what) {
                case 0: {
                    swipeRefreshLayout.setRefreshing(false);
                    break;
                }
                case 1: {
                    swipeRefreshLayout.setRefreshing(true);
                    break;
                }
                case 2:
                    showMenu(msg.arg1);
                    break;
            }
        }
    }
}
