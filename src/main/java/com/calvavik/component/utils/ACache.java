package com.calvavik.component.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 文件缓存：每个key一个文件，存放序列化的对象，位于应用缓存目录下的ACache目录。
 * 目录在第一次读写时才取，所以可以在Context可用之前创建（如Service的字段初始化）。
 */
public class ACache {
    private static final String DIR_NAME = "ACache";
    private final Context context;
    private File dir;

    private ACache(Context context) {
        this.context = context;
    }

    public static ACache get(Context context) {
        return new ACache(context);
    }

    private synchronized File getDir() {
        if (dir == null) {
            dir = new File(context.getCacheDir(), DIR_NAME);
        }
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    private File getFile(String key) {
        return new File(getDir(), Helper.md5(key));
    }

    public void put(String key, Serializable value) {
        File file = getFile(key);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(value);
        } catch (IOException e) {
            MyLog.w(e.toString());
            file.delete();
        }
    }

    /**
     * 没有缓存或读取失败时返回null
     */
    public Object getAsObject(String key) {
        File file = getFile(key);
        if (!file.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            MyLog.w(e.toString());
            return null;
        }
    }

    public boolean remove(String key) {
        return getFile(key).delete();
    }

    public void clear() {
        File[] files = getDir().listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
    }
}
