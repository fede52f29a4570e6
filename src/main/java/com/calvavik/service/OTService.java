/*
 * Bound service that logs in with stored credentials, publishes moods with optional image upload,
 * and downloads an update APK while showing a progress notification. Pending moods live in
 * moodPublishes and are written to ACache after each change; onCreate reloads and republishes
 * them, so unfinished posts are retried after a restart. A publish first makes sure a user id
 * exists (logging in if none), uploads any images through OSSUpload, then posts to the API,
 * logging in again whenever the server reports -2. Results are broadcast with the MoodPublish
 * attached. Download progress goes through OTHandler so notification updates run on the thread
 * that created it.
 */
package com.calvavik.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.calvavik.R;
import com.calvavik.common.Result;
import com.calvavik.common.RetrofitSingleton;
import com.calvavik.component.utils.ACache;
import com.calvavik.component.utils.Download;
import com.calvavik.component.utils.Helper;
import com.calvavik.component.utils.MyLog;
import com.calvavik.component.utils.SharedPreferencesUtil;
import com.calvavik.modules.oldtime.MoodPublishActivity;
import com.calvavik.modules.oldtime.domain.MoodPublish;
import com.calvavik.modules.oldtime.domain.MoodPublishResult;
import com.calvavik.modules.user.LoginActivity;
import com.calvavik.modules.user.domain.UserBasicInfo;
import com.calvavik.oldtime.oss.OSSUpload;
import com.calvavik.oldtime.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OTService extends Service {

    private final String TAG = OTService.class.getSimpleName();

    /**
     * One id is shared by notifyVersion, the progress handler, the failure path and cancelNotify,
     * so they all update a single notification.
     */
    private final int NOTIFY_ID = 100;

    /**
     * nm, contentView and mBuilder stay null until notifyVersion runs. The download callbacks and
     * cancelNotify depend on that order.
     */
    private NotificationManager nm;
    private RemoteViews contentView;
    /**
     * View used for Snackbars and failure info. It is null until setCoordinatorLayout is called.
     */
    private CoordinatorLayout coordinatorLayout;
    NotificationCompat.Builder mBuilder;
    private OTHandler handler;

    private final ACache cache = ACache.get(this);
    /**
     * Key is TAG followed by "moods", i.e. "OTServicemoods".
     */
    private final String CACHE_MOOD_PUBLISHES = TAG + "moods";
    /**
     * Moods still waiting to be published. addMoodPublishes and removeMoodPublishes rewrite the
     * whole cached copy.
     */
    public ArrayList<MoodPublish> moodPublishes;

    /**
     * Passed unchanged as the login type argument of every login request.
     */
    public static final int LOGIN_TYPE = 3;
    /**
     * Action of every publish broadcast, successes included. The extra key
     * ACTION_MOOD_PUBLISH_FAIL carries the MoodPublish in all cases.
     */
    public static final String BROADCAST_ACTION = "com.calvavik.oldtime";
    public static final String ACTION_MOOD_PUBLISH_FAIL = "mood_publish";

    private OTBinder otBinder;

    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.i(TAG, "OTService onCreate");
        otBinder = new OTBinder();
        // Built in onCreate, which runs on the main thread, so handler messages are processed
        // there.
        handler = new OTHandler();
        // Resumes any publishes left in the cache from an earlier run.
        loadMoodPublishes();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return otBinder;
    }

    /**
     * Returns the service object itself, so bound clients in the same process call its public
     * methods directly.
     */
    public class OTBinder extends Binder {
        public OTService getOTService() {
            return OTService.this;
        }
    }

    /**
     * A non-static inner class: code outside the service creates instances through a service
     * reference, as in service.new CallbackUserLogin() { ... }.
     */
    public abstract class CallbackUserLogin {
        public abstract void success(String msg);

        public abstract void fail(String msg);

        public abstract void error(Throwable e);
    }

    /**
     * Uses the credentials saved by the last successful login. An empty account or password calls
     * fail at once without sending a request.
     */
    public void userLogin(final CallbackUserLogin callback) {
        final String account = SharedPreferencesUtil.getAccount();
        final String password = SharedPreferencesUtil.getPassword();
        if (!"".equals(account) && !"".equals(password)) {
            userLogin(account, password, callback);
        } else {
            callback.fail("未登录");
        }
    }

    /**
     * The password is MD5-hashed through Helper before sending, but the plain form is what gets
     * saved on success, so saved credentials can be replayed through this same method. Callbacks
     * run on the main thread because of observeOn.
     */
    public void userLogin(final String account, final String password, final CallbackUserLogin callback) {
        RetrofitSingleton.getApiService(this)
                .userLogin(account, Helper.md5(password), LOGIN_TYPE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result<UserBasicInfo>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.error(e);
                    }

                    @Override
                    public void onNext(Result<UserBasicInfo> result) {
                        // Only code 1 counts as success. Every other code, including -2, goes to
                        // fail with the server's message.
                        switch (result.code) {
                            default:
                                callback.fail(result.msg);
                                break;
                            case 1:
                                // Profile and credentials are saved before success is called, so a
                                // caller that retries sees a non-zero user id.
                                SharedPreferencesUtil.setUserId(result.data.id);
                                SharedPreferencesUtil.setUserNick(result.data.nick);
                                SharedPreferencesUtil.setUserPhoto(result.data.photo);
                                SharedPreferencesUtil.setUserSign(result.data.sign);
                                SharedPreferencesUtil.setAccount(account);
                                SharedPreferencesUtil.setPassword(password);
                                callback.success(result.msg);
                                break;
                        }
                    }
                });
    }

    /**
     * A cache miss yields an empty list. Each cached mood is republished with isCache false
     * because it is already stored.
     */
    public void loadMoodPublishes() {
        moodPublishes = (ArrayList<MoodPublish>) cache.getAsObject(CACHE_MOOD_PUBLISHES);
        if (moodPublishes == null) {
            moodPublishes = new ArrayList<MoodPublish>(1);
        }
        for (MoodPublish mood : moodPublishes) {
            publishMood(mood, false);
        }
    }

    /**
     * isCache true adds the mood to the pending list and the cache first, so a new publish
     * survives a restart. Retries pass false to avoid duplicate entries.
     */
    public void publishMood(final MoodPublish mood, boolean isCache) {

        mood.state = MoodPublishResult.STATE_PUBLISHING;
        if (isCache) {
            addMoodPublishes(mood);
        }
        final int userId = SharedPreferencesUtil.getUserId();
        // A user id of zero means nobody is logged in. A successful login re-enters this method,
        // which then sees the stored id.
        if (userId == 0) {
            userLogin(new CallbackUserLogin() {
                @Override
                public void success(String msg) {
                    publishMood(mood, false);
                }

                @Override
                public void fail(String msg) {
                    mood.state = MoodPublishResult.STATE_PUBLISH_FAIL;
                    sendBroadcastMoodPublish(mood);
                    // Failing to log in with saved credentials opens the login screen in a new
                    // task.
                    startLoginActivity();
                }

                @Override
                public void error(Throwable e) {
                    mood.state = MoodPublishResult.STATE_PUBLISH_FAIL;
                    sendBroadcastMoodPublish(mood);
                    RetrofitSingleton.showFailureInfo(e, coordinatorLayout);
                }
            });
        } else {
            // With images, the local paths are uploaded under the folder mood/<userId>/ and the
            // returned url string becomes the post's imgUrl. Without images the post goes out with
            // a null imgUrl.
            if (mood.imgUrls != null && mood.imgUrls.size() > 0) {
                //多张上传图片
                OSSUpload oss = OSSUpload.get(this, RetrofitSingleton.getHost() + "oss/sts");
                String[] paths = mood.imgUrls.toArray(new String[0]);
                Log.i(TAG, "paths  " + paths.length);
                oss.uploadImage(paths, "mood/" + userId + "/", urls -> {
                    Log.i(TAG, "urls  " + urls);
                    publishMood(mood, urls);
                }, msg -> {
                    mood.state = MoodPublishResult.STATE_PUBLISH_FAIL;
                    sendBroadcastMoodPublish(mood);
                    RetrofitSingleton.showFailureInfo(new Throwable(msg), coordinatorLayout);
                });
            } else {
                publishMood(mood, null);
            }
        }
    }

    /**
     * Posts the attribute, text, image URL string and location. imgUrl is kept so a re-login retry
     * can repost without uploading again.
     */
    private void publishMood(final MoodPublish mood, final String imgUrl) {
        RetrofitSingleton.getApiService(this)
                .publishMood(mood.attribute, mood.text, imgUrl, mood.location)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result<MoodPublishResult>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        mood.state = MoodPublishResult.STATE_PUBLISH_FAIL;
                        sendBroadcastMoodPublish(mood);
                        RetrofitSingleton.showFailureInfo(e, coordinatorLayout);
                        MyLog.e(TAG, e.toString());
                    }

                    @Override
                    public void onNext(Result<MoodPublishResult> result) {
                        // -2 means no valid session: log in again and repost with the same imgUrl.
                        // -1 is shown as a Snackbar with the server message. 1 is success. Any
                        // other code leaves the mood in the publishing state with no broadcast.
                        switch (result.code) {
                            case -2:
                                //未登录或者登录失效
                                userLogin(new CallbackUserLogin() {
                                    @Override
                                    public void success(String msg) {
                                        publishMood(mood, imgUrl);
                                    }

                                    @Override
                                    public void fail(String msg) {
                                        mood.state = MoodPublishResult.STATE_PUBLISH_FAIL;
                                        sendBroadcastMoodPublish(mood);
                                        startLoginActivity();
                                    }

                                    @Override
                                    public void error(Throwable e) {
                                        mood.state = MoodPublishResult.STATE_PUBLISH_FAIL;
                                        sendBroadcastMoodPublish(mood);
                                        RetrofitSingleton.showFailureInfo(e, coordinatorLayout);
                                    }
                                });
                                break;
                            case -1:
                                mood.state = MoodPublishResult.STATE_PUBLISH_FAIL;
                                sendBroadcastMoodPublish(mood);
                                Snackbar.make(coordinatorLayout, result.msg, Snackbar.LENGTH_LONG).show();
                                break;
                            case 1:
                                // The content id is copied onto the mood before the broadcast so
                                // receivers get it. Afterwards the local image folder named by
                                // mood.flag is deleted and the mood leaves the pending list and
                                // the cache.
                                mood.state = MoodPublishResult.STATE_PUBLISH_SUCCESS;
                                mood.content_id = result.data.content_id;
                                sendBroadcastMoodPublish(mood);
                                //删除本地存储的图片
                                FileUtil.delFile(MoodPublishActivity.PATH + "/" + mood.flag);
                                removeMoodPublishes(mood);
                                Log.i(TAG, "contentId:" + mood.content_id + "  publish mood success!");
                                break;
                        }
                    }
                });
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Service context.
     */
    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void addMoodPublishes(MoodPublish mood) {
        // The whole list is written after each change so the cache matches memory.
        moodPublishes.add(mood);
        cache.put(CACHE_MOOD_PUBLISHES, moodPublishes);
    }

    public void removeMoodPublishes(MoodPublish mood) {
        // List.remove matches by equals, so the mood is only removed when it equals an entry in
        // the list.
        moodPublishes.remove(mood);
        cache.put(CACHE_MOOD_PUBLISHES, moodPublishes);
    }

    public void downloadNewVersionApp(String url, String version) {
        // notifyVersion must run first because the fail callback and the progress handler use the
        // notification objects it creates. Progress is forwarded as messages instead of touching
        // the notification from the download callback.
        notifyVersion(version);
        Download download = Download.getInstance();
        download.execute(url, new Download.CallbackDownload() {
            @Override
            public void success(String path) {
                installApk(path);
                cancelNotify();
            }

            @Override
            public void fail(String msg) {
                if (contentView != null) {
                    contentView.setTextViewText(R.id.notification_title, "下载失败");
                    nm.notify(NOTIFY_ID, mBuilder.build());
                }
            }

            @Override
            public void progress(int progress) {
                Message message = new Message();
                // 100 is the what code OTHandler switches on, and arg1 carries the percent.
                message.what = 100;
                message.arg1 = progress;
                handler.sendMessage(message);
            }
        });
    }

    public void installApk(String path) {
        // Hands the downloaded file to the system installer through ACTION_VIEW with the APK MIME
        // type. NEW_TASK is needed because the context is a Service.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void notifyVersion(String version) {
        contentView = new RemoteViews(getPackageName(), R.layout.notification_update);
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        // Maximum is 100 with 0 done, so the percent values passed later map directly onto the
        // bar.
        contentView.setProgressBar(R.id.notification_progress, 100, 0, false);
        contentView.setTextViewText(R.id.notification_title, version);
        contentView.setTextViewText(R.id.notification_percent, "0%");
        mBuilder.setContent(contentView);
        mBuilder.setTicker("正在下载..").setSmallIcon(R.mipmap.ic_launcher);
        nm.notify(NOTIFY_ID, mBuilder.build());
    }

    public void cancelNotify() {
        // nm is null until a download has started, and then there is nothing to cancel.
        if (nm != null) {
            nm.cancel(NOTIFY_ID);
        }
    }

    /**
     * Applies download progress to the notification on the thread that created the handler.
     */
    class OTHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    if (contentView != null) {
                        contentView.setProgressBar(R.id.notification_progress, 100, msg.arg1, false);
                        contentView.setTextViewText(R.id.notification_percent, msg.arg1 + "%");
                        nm.notify(NOTIFY_ID, mBuilder.build());
                    }
                    // Removes progress messages already queued behind this one, so updates that
                    // piled up while this one ran are skipped and only later ones are shown.
                    removeMessages(100);
                    break;
            }
        }
    }

    private void sendBroadcastMoodPublish(MoodPublish mood) {
        // Every publish outcome is sent under BROADCAST_ACTION, with the mood and its current
        // state attached as an extra.
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra(ACTION_MOOD_PUBLISH_FAIL, mood);
        sendBroadcast(intent);
    }

    /**
     * A bound client should set this before publishing so failure messages have a view to attach
     * to.
     */
    public void setCoordinatorLayout(CoordinatorLayout coordinatorLayout) {
        this.coordinatorLayout = coordinatorLayout;
    }
}
