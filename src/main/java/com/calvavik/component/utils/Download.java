/*
 * Downloads one APK over HTTP into an app folder under BaseApplication.cacheDir and reports
 * progress and the outcome through a callback. execute enqueues the request on OkHttp, so the
 * transfer and every callback call run on OkHttp's background thread. Every download writes the
 * same file name, replacing any earlier file.
 */
package com.calvavik.component.utils;

import android.util.Log;

import com.calvavik.base.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp下载工具类
 */
public class Download {
    /**
     * Created lazily by getInstance; the constructor is public, so separate instances with their
     * own clients can also exist.
     */
    private static Download downloadInstance;
    private final String TAG = Download.class.getSimpleName();
    private final String APP = "/app";
    private final String APP_NAME = "oldtime.apk";
    private OkHttpClient mOkHttpClient;

    public Download() {
        mOkHttpClient = new OkHttpClient();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized Download getInstance() {
        if (downloadInstance == null) {
            downloadInstance = new Download();
        }
        return downloadInstance;
    }

    /**
     * Returns immediately. OkHttp throws IllegalArgumentException on the caller's thread if
     * downloadUrl is not a valid http or https URL.
     */
    public void execute(String downloadUrl, final CallbackDownload callbackDownload) {
        Request request = new Request.Builder().url(downloadUrl).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, e.toString());
                callbackDownload.fail(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                String fileFolderName = BaseApplication.cacheDir + APP;
                Helper.createFile(fileFolderName);
                try {
                    // A non-2xx status is turned into an IOException so it reaches fail, e.g. with
                    // "java.io.IOException: HTTP 404".
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    long sum = 0, total;
                    is = response.body().byteStream();
                    // contentLength is -1 when the server sends no length; progress then stays at
                    // 0 for the whole download.
                    total = response.body().contentLength();
                    File file = new File(fileFolderName, APP_NAME);
                    fos = new FileOutputStream(file);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Reported after each read of up to 2048 bytes, so the same percentage
                        // often repeats; e.g. 1,024,000 of 2,048,000 bytes gives 0.5 * 100 = 50.
                        int progress = total > 0 ? (int) (sum * 1.0f / total * 100) : 0;
                        callbackDownload.progress(progress);
                    }
                    fos.flush();
                    // The path is the folder plus "/oldtime.apk", matching the file written above.
                    callbackDownload.success(fileFolderName + "/" + APP_NAME);
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                    callbackDownload.fail(e.toString());
                } finally {
                    // Both streams are closed whether the download succeeded or not, and errors
                    // while closing are ignored.
                    if (is != null)
                        try {
                            is.close();
                        } catch (IOException ignored) {
                        }
                    if (fos != null)
                        try {
                            fos.close();
                        } catch (IOException ignored) {
                        }
                }
            }
        });
    }

    // 回调接口
    public interface CallbackDownload {
        void success(String path);

        void progress(int progress);

        void fail(String msg);
    }
}
