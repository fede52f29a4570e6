package com.calvavik.oldtime.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 文件工具：Uri 转路径、图片格式、删除文件或文件夹
 */
public class FileUtil {

    /**
     * content Uri 查询媒体库的 DATA 列，查不到时为 null
     */
    public static String getRealFilePath(Context context, Uri uri) {
        if (uri == null) return null;
        String data = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA) > -1) {
                data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            }
            cursor.close();
        }
        return data;
    }

    /**
     * 按文件内容判断图片格式，如 "png"、"jpeg"；无法识别时为 "jpg"
     */
    public static String getImageFormat(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outMimeType == null ? "jpg" : options.outMimeType.substring(options.outMimeType.indexOf('/') + 1);
    }

    /**
     * 删除文件，或连同内容删除文件夹
     */
    public static void delFile(String path) {
        File file = new File(path);
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) delFile(f.getPath());
        }
        file.delete();
    }
}
