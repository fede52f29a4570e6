/*
 * Uploads local images to an object storage bucket through the Alibaba Cloud OSS SDK, using one
 * shared client built from an STS credential source. uploadImage wraps each input path in an
 * UploadState and starts up to three chains. Each chain claims the next unstarted state in
 * executeUploadImage, turns it into a file and a random object key in uploadImageSingle, and sends
 * it with an asynchronous put in uploadFile. The completion callback records the key, then either
 * reports the batch done or claims another image, so the shared state list is the only record of
 * progress.
 */
package com.calvavik.oldtime.oss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.calvavik.base.BaseApplication;
import com.calvavik.oldtime.util.Consumer;
import com.calvavik.oldtime.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 描述   上传管理
 */
public class OSSUpload {

    private final String TAG = OSSUpload.class.getSimpleName();

    private static final String ENDPOINT = "http://oss.oldtime.example";
    private static final String BUCKET_NAME = "example-bucket";
    /**
     * Caps concurrent uploads; with five images, three chains start and the other two are picked
     * up as earlier uploads complete.
     */
    private static final int MAX_UPLOAD_IMAGE = 3;

    private OSS oss;
    private Context context;

    /**
     * Set once by get; later calls return this instance and ignore their context and sts
     * arguments.
     */
    @SuppressLint("StaticFieldLeak")
    private static OSSUpload ossUpload;

    private OSSUpload(Context context, String sts) {
        Log.d(TAG, "sts:" + sts);
        this.context = context;
        // The SDK's auth provider takes the sts string and supplies credentials for every request
        // this client makes.
        OSSCredentialProvider credentialProvider = new OSSAuthCredentialsProvider(sts);

        oss = new OSSClient(context, ENDPOINT, credentialProvider);

        Log.d(TAG, "初始化Oss成功:" + oss);
    }

    public static OSSUpload get(Context context, String sts) {
        if (ossUpload == null) {
            ossUpload = new OSSUpload(context, sts);
        }
        return ossUpload;
    }

    /**
     * path holds local sources (file paths or content URIs) and filePath is the object key prefix;
     * success gets every key joined with trailing semicolons, e.g. "k1;k2;" for two images.
     */
    public void uploadImage(String[] path, String filePath, Consumer<String> success, Consumer<String> fail) {
        if (path == null || path.length == 0) {
            Log.e(TAG, "图片上传路径错误 path:" + Arrays.toString(path));
            if (fail != null) {
                fail.accept("图片上传路径错误");
            }
            return;
        }

        // States keep input order, so the joined keys line up with path however the uploads
        // finish.
        List<UploadState> all = new ArrayList<>();
        for (String s : path) {
            all.add(new UploadState(s));
        }

        // start up to MAX_UPLOAD_IMAGE upload chains at once
        for (int i = 0; i < MAX_UPLOAD_IMAGE; i++) {
            // Each pass claims at most one unstarted image, so with fewer images than
            // MAX_UPLOAD_IMAGE the extra passes return at once. Failures go to fail directly,
            // as those from the OSS SDK's threads would be lost if thrown.
            try {
                // The argument passed here is ignored; keys are read back from all.
                executeUploadImage(all, filePath, unused -> {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (UploadState uploadState : all) {
                        stringBuilder.append(uploadState.result).append(";");
                    }
                    if (success != null) {
                        success.accept(stringBuilder.toString());
                    }
                }, fail);
            } catch (Exception e) {
                Log.w(TAG, "图片上传失败", e);
                if (fail != null) {
                    fail.accept(e.getMessage());
                }
                break;
            }
        }
    }

    /**
     * Flipping isStart before uploading makes later passes skip this image; with every image
     * claimed it returns without work.
     */
    private void executeUploadImage(List<UploadState> all, String filePath, Consumer<String> success, Consumer<String> fail) {
        UploadState uploadState = null;
        for (UploadState state : all) {
            if (!state.isStart) {
                state.isStart = true;
                uploadState = state;
                break;
            }
        }

        if (uploadState == null) {
            return;
        }

        UploadState finalUploadState = uploadState;
        // fail passes straight through, so a failed image leaves isFinish false and starts no
        // further image, and success is not reported for that batch.
        uploadImageSingle(uploadState.path, filePath, result -> {
            // Marking this state before the scan lets the chain that finishes the last image be
            // the one that reports success.
            finalUploadState.isFinish = true;
            finalUploadState.result = result;

            boolean isAllFinish = true;
            for (UploadState state : all) {
                if (!state.isFinish) {
                    isAllFinish = false;
                    break;
                }
            }

            if (isAllFinish) {
                if (success != null) {
                    success.accept("所有图片都已上传完毕");
                }
            } else {
                // If no unclaimed image is left this chain just ends, and a chain still running
                // reports completion.
                executeUploadImage(all, filePath, success, fail);
            }
        }, fail);
    }

    private void uploadImageSingle(String filePath, String objectPath, Consumer<String> success, Consumer<String> fail) {
        // Strings starting with "content" are resolved to a file path through FileUtil; anything
        // else is used as given.
        if (filePath.startsWith("content")) {
            filePath = FileUtil.getRealFilePath(context, Uri.parse(filePath));
        }

        if (filePath == null || filePath.isEmpty()) {
            fail.accept("上传图片路径为空");
            return;
        }

        if (objectPath == null || objectPath.isEmpty()) {
            fail.accept("上传服务器路径为空");
            return;
        }

        String imageFormat = FileUtil.getImageFormat(filePath);
        // Key is prefix, then a UUID with its four hyphens removed (32 hex characters), then the
        // format, e.g. "img/" and jpg give "img/<32 hex>.jpg".
        String path = objectPath + UUID.randomUUID().toString().replaceAll("-", "") + "." + imageFormat;
        uploadFile(filePath, path, success, fail);
    }

    private void uploadFile(final String path, final String uploadPath, Consumer<String> success, Consumer<String> fail) {
        PutObjectRequest putObjectRequest = new PutObjectRequest(BUCKET_NAME, uploadPath, path);
        putObjectRequest.setProgressCallback((request, currentSize, totalSize) -> {
            // Float division: 512 of 2048 bytes logs 0.25, and a zero total gives NaN or Infinity
            // instead of throwing.
            float progress = (float) currentSize / totalSize;
            Log.d(TAG, path + "  progress=" + progress);
        });
        // The put completes on SDK threads, so these callbacks, and any next upload they start,
        // run off the caller's thread.
        oss.asyncPutObject(putObjectRequest, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.i(TAG, "图片上传成功:" + uploadPath);
                success.accept(uploadPath);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // When both exceptions are present the service message replaces the client one;
                // with neither, only the fixed prefix is sent.
                String message = "";
                if (clientException != null) {
                    Log.e(TAG, "本地客户端异常", clientException);
                    message = clientException.getMessage();
                }

                if (serviceException != null) {
                    Log.e(TAG, "ErrorCode  " + serviceException.getErrorCode());
                    Log.e(TAG, "RequestId  " + serviceException.getRequestId());
                    Log.e(TAG, "HostId  " + serviceException.getHostId());
                    Log.e(TAG, "RawMessage  " + serviceException.getRawMessage());

                    Log.e(TAG, "服务端异常", serviceException);
                    message = serviceException.getMessage();
                }
                fail.accept("上传图片失败" + message);
            }
        });
    }

    private class UploadState {
        public boolean isStart = false;
        public boolean isFinish = false;
        public String result;
        public String path;

        public UploadState(String path) {
            this.path = path;
        }
    }

    private String getPath() {
        String path = BaseApplication.cacheDir + "/img/luban";
        new File(path).mkdirs();
        return path;
    }

}
