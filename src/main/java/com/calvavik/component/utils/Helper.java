package com.calvavik.component.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 常用工具：JSON取值、建目录、账号密码校验、md5
 */
public class Helper {

    /**
     * 取JSON文本中key对应的值，不是JSON或没有该key时返回null
     */
    public static String getJsonValue(String json, String key) {
        if (json == null || json.isEmpty()) return null;
        try {
            return new JSONObject(json).optString(key, null);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 创建目录（含上级目录），已存在或创建成功返回true
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        return file.isDirectory() || file.mkdirs();
    }

    /**
     * 密码：6-18位，只能是字母和数字（非特殊字符）
     */
    public static boolean checkPassword(String password) {
        return password != null && password.matches("[A-Za-z0-9]{6,18}");
    }

    /**
     * 邮箱账号格式校验
     */
    public static boolean checkAccountForEmail(String email) {
        return email != null && email.matches("[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+");
    }

    /**
     * md5，32位小写十六进制
     */
    public static String md5(String text) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
