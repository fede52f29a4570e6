package com.calvavik.base;

import android.app.Application;

import com.calvavik.common.RetrofitSingleton;
import com.calvavik.component.utils.SharedPreferencesUtil;

/**
 * 全局Application：服务器地址、缓存目录，启动时初始化偏好存储和Retrofit
 */
public class BaseApplication extends Application {
    public static final String HOST_DEFAULT = "http://api.oldtime.example/";//正式服务器
    public static final String HOST_DEFAULT_TEST = "http://test.api.oldtime.example/";//测试服务器
    /**
     * 不为空时代替存储的服务器地址（见RetrofitSingleton.init）
     */
    public static String HOST_CURRENT = "";
    public static String cacheDir;//缓存目录

    private static BaseApplication instance;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        cacheDir = getCacheDir().getAbsolutePath();
        SharedPreferencesUtil.init(this);
        RetrofitSingleton.init(this);
    }
}
