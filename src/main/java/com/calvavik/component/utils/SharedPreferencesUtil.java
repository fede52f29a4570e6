package com.calvavik.component.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvavik.base.BaseApplication;

/**
 * 全局偏好存储类
 */
public class SharedPreferencesUtil {
    private static final String USER_INFO = "user_info";
    private static final String OTHER_INFO = "other_info";
    private static Context context;

    public static void init(Context context) {
        SharedPreferencesUtil.context = context;
    }

    public static void clear(){
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.apply();
        sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        editor = sp.edit();
        editor.clear();
        editor.apply();
    }

    public static void setUserPhoto(String userNick) {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String userPhoto = "user_photo";
        editor.putString(userPhoto, userNick);
        editor.apply();
    }

    public static String getUserPhoto() {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        String userPhoto = "user_photo";
        return sp.getString(userPhoto, "");
    }

    public static void setUserSign(String userNick) {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String userSign = "user_sign";
        editor.putString(userSign, userNick);
        editor.apply();
    }

    public static String getUserSign() {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        String userSign = "user_sign";
        return sp.getString(userSign, "");
    }

    public static void setUserNick(String userNick) {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String userNicknameString = "user_nick";
        editor.putString(userNicknameString, userNick);
        editor.apply();
    }

    public static String getUserNick() {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        String userNicknameString = "user_nick";
        return sp.getString(userNicknameString, "");
    }

    public static void setUserId(int id) {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String userIdString = "user_id";
        editor.putInt(userIdString, id);
        editor.apply();
    }

    public static int getUserId() {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        String userIdString = "user_id";
        return sp.getInt(userIdString, 0);
    }

    public static void setAccount(String account) {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String accountString = "account";
        editor.putString(accountString, account);
        editor.apply();
    }

    public static String getAccount() {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        String phoneNumberString = "account";
        return sp.getString(phoneNumberString, "");
    }

    public static void setPassword(String password) {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String passwordString = "password";
        editor.putString(passwordString, password);
        editor.apply();
    }

    public static String getPassword() {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        String passwordString = "password";
        return sp.getString(passwordString, "");
    }

    public static void setLogDate(String date) {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String logDateString = "log_date";
        editor.putString(logDateString, date);
        editor.apply();
    }

    public static String getLogDate() {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        String logDateString = "log_date";
        return sp.getString(logDateString, "");
    }

    private static void setNoRepeatNum(int num) {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String noRepeat = "no_repeat";
        editor.putInt(noRepeat, num);
        editor.apply();
    }

    public static int getNoRepeatNum() {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        String noRepeat = "no_repeat";
        int num = sp.getInt(noRepeat,0);
        num++;
        setNoRepeatNum(num);
        return num;
    }

    public static void setIsInform(int id, boolean isInform) {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("inform"+id, isInform);
        editor.apply();
    }

    public static boolean getIsInform(int id) {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        return sp.getBoolean("inform" + id, false);
    }

    public static void setHost(String host) {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String default_host = "host";
        editor.putString(default_host, host);
        editor.apply();
    }

    public static String getHost() {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        String default_host = "host";
        return sp.getString(default_host, BaseApplication.HOST_DEFAULT);
    }

    public static void setGuide(int isGuide) {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String guide = "guide";
        editor.putInt(guide, isGuide);
        editor.apply();
    }

    public static int getGuide() {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        String guide = "guide";
        return sp.getInt(guide, 0);
    }

    public static void setTasteVersion(boolean bool) {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String taste = "version_taste";
        editor.putBoolean(taste, bool);
        editor.apply();
    }

    public static boolean getTasteVersion() {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        String taste = "version_taste";
        return sp.getBoolean(taste, false);
    }

    public static void setDefaultLaunch(String defaultLaunch) {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String default_launch = "default_launch";
        editor.putString(default_launch, defaultLaunch);
        editor.apply();
    }

    public static String getDefaultLaunch() {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        String default_launch = "default_launch";
        return sp.getString(default_launch, "");
    }
}
