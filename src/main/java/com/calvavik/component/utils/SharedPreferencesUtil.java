/*
 * Static getters and setters over two private SharedPreferences files: USER_INFO holds the user's
 * profile and login fields, and OTHER_INFO holds app settings, flags and a counter. init must run
 * with a Context before any other method, because every method opens its file through that stored
 * context. Setters write with apply, so the in-memory value changes at once and the disk write
 * happens in the background. Getters return a fixed default when a key is missing.
 */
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
    /**
     * Every method reads its file through this; it stays null until init runs.
     */
    private static Context context;

    public static void init(Context context) {
        SharedPreferencesUtil.context = context;
    }

    /**
     * Empties both files; afterwards getters return their defaults, e.g. getHost returns
     * HOST_DEFAULT and getNoRepeatNum starts again at 1.
     */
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

    public static void setUserPhoto(String userPhoto) {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("user_photo", userPhoto);
        editor.apply();
    }

    /**
     * Returns an empty string when nothing was stored; getUserSign, getUserNick, getAccount and
     * getPassword behave the same way.
     */
    public static String getUserPhoto() {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        return sp.getString("user_photo", "");
    }

    public static void setUserSign(String userSign) {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("user_sign", userSign);
        editor.apply();
    }

    public static String getUserSign() {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        return sp.getString("user_sign", "");
    }

    public static void setUserNick(String userNick) {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("user_nick", userNick);
        editor.apply();
    }

    public static String getUserNick() {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        return sp.getString("user_nick", "");
    }

    public static void setUserId(int id) {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("user_id", id);
        editor.apply();
    }

    /**
     * Returns 0 when no id was stored, so an unset id cannot be told apart from a stored 0.
     */
    public static int getUserId() {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        return sp.getInt("user_id", 0);
    }

    public static void setAccount(String account) {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("account", account);
        editor.apply();
    }

    public static String getAccount() {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        return sp.getString("account", "");
    }

    /**
     * Stored in USER_INFO next to the account, so clear removes both together.
     */
    public static void setPassword(String password) {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("password", password);
        editor.apply();
    }

    public static String getPassword() {
        SharedPreferences sp = context.getSharedPreferences(USER_INFO,
                Context.MODE_PRIVATE);
        return sp.getString("password", "");
    }

    /**
     * The date is stored as the caller's string without any parsing, so callers choose its format.
     */
    public static void setLogDate(String date) {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("log_date", date);
        editor.apply();
    }

    public static String getLogDate() {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        return sp.getString("log_date", "");
    }

    /**
     * Private: the counter is written only through getNoRepeatNum.
     */
    private static void setNoRepeatNum(int num) {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("no_repeat", num);
        editor.apply();
    }

    /**
     * Each call increments the stored counter and returns the new value: on empty storage it reads
     * 0, stores 1 and returns 1, and the next call returns 2. The value persists across restarts
     * until clear.
     */
    public static int getNoRepeatNum() {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        int num = sp.getInt("no_repeat",0);
        num++;
        setNoRepeatNum(num);
        return num;
    }

    /**
     * One boolean per id under the key "inform" plus the id, e.g. id 7 uses "inform7"; getIsInform
     * returns false for an id that was never set.
     */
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

    /**
     * RetrofitSingleton.init reads this value, so a new host takes effect only the next time init
     * runs.
     */
    public static void setHost(String host) {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("host", host);
        editor.apply();
    }

    public static String getHost() {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        // Falls back to BaseApplication.HOST_DEFAULT when no host has been saved.
        return sp.getString("host", BaseApplication.HOST_DEFAULT);
    }

    /**
     * Stored as an int flag; getGuide returns 0 when it was never set.
     */
    public static void setGuide(int isGuide) {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("guide", isGuide);
        editor.apply();
    }

    public static int getGuide() {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        return sp.getInt("guide", 0);
    }

    public static void setTasteVersion(boolean taste) {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("version_taste", taste);
        editor.apply();
    }

    /**
     * Returns false when the flag was never stored.
     */
    public static boolean getTasteVersion() {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        return sp.getBoolean("version_taste", false);
    }

    public static void setDefaultLaunch(String defaultLaunch) {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("default_launch", defaultLaunch);
        editor.apply();
    }

    /**
     * Returns an empty string when no default launch value was stored.
     */
    public static String getDefaultLaunch() {
        SharedPreferences sp = context.getSharedPreferences(OTHER_INFO,
                Context.MODE_PRIVATE);
        return sp.getString("default_launch", "");
    }
}
