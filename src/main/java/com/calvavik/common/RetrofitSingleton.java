/*
 * Builds and holds one shared Retrofit client for ApiInterface, and turns network failures into
 * short messages for the user. init builds an OkHttpClient with an in-memory cookie store, body
 * logging, connection retry and a 15-second connect timeout. It then builds a Retrofit instance on
 * that client and creates the ApiInterface proxy, storing all three in static fields.
 * getApiService(Context) runs init lazily, but getApiService() and getHost() only read the fields,
 * so they rely on init having run. The two showFailureInfo overloads match the throwable's string
 * form against exception names to pick a Snackbar or Toast message.
 */
package com.calvavik.common;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.calvavik.base.BaseApplication;
import com.calvavik.component.utils.MyLog;
import com.calvavik.component.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit单例类
 */
public class RetrofitSingleton {
    /**
     * Static state shared by every caller; each call to init replaces all three together.
     */
    private static ApiInterface apiService;
    private static Retrofit retrofit;
    private static OkHttpClient okHttpClient;
    private static final String TAG = RetrofitSingleton.class.getSimpleName();

    public static void init(Context context) {
        // Callbacks of enqueued Retrofit calls run on this pool rather than on the Android main
        // thread.
        Executor executor = Executors.newCachedThreadPool();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs the headers and full bodies of every request and response.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        okHttpClient = new OkHttpClient.Builder()
                .cookieJar(new CookieJar() {//保存cookie
                    // Keyed by host name only, so all ports and paths of one host share a list,
                    // and cookies live only as long as this client.
                    private final ConcurrentHashMap<String, List<Cookie>> cookieStore = new ConcurrentHashMap<>();

                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        // Replaces the whole list for the host, so the cookies of the latest
                        // response are the only ones kept for it.
                        cookieStore.put(url.host(), cookies);
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        List<Cookie> cookies = cookieStore.get(url.host());
                        // An empty list is returned instead of null because OkHttp's CookieJar
                        // contract needs a non-null list.
                        return cookies != null ? cookies : new ArrayList<>();
                    }
                })
                .addInterceptor(loggingInterceptor)
                .retryOnConnectionFailure(true)
                .connectTimeout(15L, TimeUnit.SECONDS)
                .build();
        // Falls back to BaseApplication.HOST_DEFAULT when no host was saved; a non-null, non-empty
        // HOST_CURRENT overrides either value.
        String host = SharedPreferencesUtil.getHost();
        Log.i(TAG, "******   " + host + "   ******");
        if (BaseApplication.HOST_CURRENT != null && !BaseApplication.HOST_CURRENT.isEmpty())
            host = BaseApplication.HOST_CURRENT;
        // Retrofit throws here if the host cannot be parsed as a URL or its path does not end in
        // '/', so a bad stored host makes init throw.
        retrofit = new Retrofit.Builder()
                .baseUrl(host)
                .callbackExecutor(executor)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(okHttpClient)
                .build();
        apiService = retrofit.create(ApiInterface.class);
    }

    /**
     * The recursive call returns at once because init has just set apiService; the context is
     * passed along but init never reads it.
     */
    public static ApiInterface getApiService(Context context) {
        if (apiService != null)
            return apiService;
        else {
            init(context);
            return getApiService(context);
        }
    }

    /**
     * Returns null until init has run.
     */
    public static ApiInterface getApiService() {
        return apiService;
    }

    /** The server address the API calls go to. */
    public static String getHost() {
        // Reflects the host chosen at the most recent init; requires init to have run.
        return retrofit.baseUrl().toString();
    }

    /**
     * Does nothing when view is null. t.toString() holds the class name and message, so
     * "java.net.UnknownHostException: ..." picks the first branch; any throwable that matches no
     * name gets the server-error message.
     */
    public static void showFailureInfo(Throwable t, View view) {
        if (view != null) {
            if (t.toString().contains("GaiException") || t.toString().contains("UnknownHostException")
                    || t.toString().contains("Unable to resolve host")) {
                Snackbar.make(view, "网络不可用", Snackbar.LENGTH_LONG).show();
            } else if (t.toString().contains("SocketTimeoutException")) {
                Snackbar.make(view, "连接服务器超时", Snackbar.LENGTH_LONG).show();
            } else if (t.toString().contains("ConnectException")) {
                Snackbar.make(view, "连接服务器失败", Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(view, "服务器内部错误", Snackbar.LENGTH_LONG).show();
            }
            MyLog.w(t.toString());
            t.printStackTrace();
        }
    }

    /**
     * Unlike the View overload, it has no "Unable to resolve host" check and no separate
     * ConnectException branch, and it prints no stack trace; all unmatched throwables share one
     * message.
     */
    public static void showFailureInfo(Throwable t, Context context) {
        if (context != null) {
            if (t.toString().contains("GaiException") || t.toString().contains("UnknownHostException")) {
                Toast.makeText(context, "网络不可用", Toast.LENGTH_LONG).show();
            } else if (t.toString().contains("SocketTimeoutException")) {
                Toast.makeText(context, "连接服务器超时", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "连接服务器失败，请稍后再试", Toast.LENGTH_LONG).show();
            }
            MyLog.w(t.toString());
        }
    }
}
