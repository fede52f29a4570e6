package com.calvavik.common;

import com.calvavik.base.BaseApplication;
import com.calvavik.component.utils.ACache;
import com.calvavik.component.utils.MyLog;

import java.io.Serializable;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 网络请求封装：在io线程请求，主线程回调。code为1时success(data)，否则fail(msg)；
 * 连接异常转换为提示信息。isCache(true)时把最近一次成功的data存入ACache（键：CACHE_KEY + data类名）。
 */
public class Http<T> {
    private static final String TAG = Http.class.getSimpleName();
    private static final String CACHE_KEY = TAG;

    private Observable<Result<T>> observable;
    private boolean isCache;
    private Callback<T> callback;

    public Http() {
    }

    public Http(Observable<Result<T>> observable) {
        this.observable = observable;
    }

    @SuppressWarnings("unchecked")
    public <R> Http<R> setObservable(Observable<Result<R>> observable) {
        Http<R> http = (Http<R>) this;
        http.observable = observable;
        return http;
    }

    public Http<T> isCache(boolean isCache) {
        this.isCache = isCache;
        return this;
    }

    public Http<T> setCallback(Callback<T> callback) {
        this.callback = callback;
        return this;
    }

    public void execute() {
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result<T>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        MyLog.w(TAG, e.toString());
                        callback.fail(getFailureInfo(e));
                    }

                    @Override
                    public void onNext(Result<T> result) {
                        if (result.code == 1) {
                            if (isCache && result.data instanceof Serializable) {
                                ACache.get(BaseApplication.getInstance())
                                        .put(CACHE_KEY + result.data.getClass().getSimpleName(), (Serializable) result.data);
                            }
                            callback.success(result.data);
                        } else {
                            callback.fail(result.msg);
                        }
                    }
                });
    }

    private static String getFailureInfo(Throwable e) {
        if (e instanceof SocketTimeoutException) {
            return "连接服务器超时";
        } else if (e instanceof ConnectException) {
            return "连接服务器失败";
        } else if (e instanceof UnknownHostException) {
            return "网络不可用";
        }
        return "服务器内部错误";
    }
}
