package com.calvavik.modules.oldtime;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calvavik.R;
import com.calvavik.base.BaseActivity;
import com.calvavik.base.BaseApplication;
import com.calvavik.component.widget.FlowLayout;
import com.calvavik.modules.oldtime.domain.MoodPublish;
import com.calvavik.modules.oldtime.domain.MoodPublishResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 发表心情：文字、相册图片、可见范围，交给 OTService 发布
 */
public class MoodPublishActivity extends BaseActivity {

    /**
     * 待发布图片的副本目录，每条心情一个子目录（mood.flag），发布成功后 OTService 将其删除
     */
    public static final String PATH = BaseApplication.cacheDir + "/mood";
    private static final int REQUEST_IMAGE = 1;

    private final MoodPublish mood = new MoodPublish();
    private EditText text;
    private CheckBox isPublic;
    private FlowLayout flowLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mood_publish);
        setToolBar();
        showHomeAsUp();
        mood.imgUrls = new ArrayList<>();
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        text = (EditText) findViewById(R.id.text);
        isPublic = (CheckBox) findViewById(R.id.is_public);
        flowLayout = (FlowLayout) findViewById(R.id.flow);
        findViewById(R.id.add_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE);
            }
        });
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });
    }

    /**
     * 相册返回的图片复制到 PATH/flag 下，发布成功后删除的是副本而不是相册原图
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        File file = new File(PATH + "/" + mood.flag, String.valueOf(mood.imgUrls.size()));
        try {
            file.getParentFile().mkdirs();
            InputStream in = getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            in.close();
            out.close();
        } catch (IOException e) {
            showTipSnack("图片读取失败！");
            return;
        }
        mood.imgUrls.add(file.getPath());
        View cell = LayoutInflater.from(this).inflate(R.layout.flow_mood_recycler_view_three, flowLayout, false);
        flowLayout.addView(cell);
        Glide.with(this).load(file).centerCrop().into((ImageView) cell.findViewById(R.id.imageView));
    }

    private void publish() {
        mood.text = text.getText().toString();
        if (mood.text.isEmpty() && mood.imgUrls.isEmpty()) {
            showTipDialog("请填写心情内容！");
            return;
        }
        mood.attribute = isPublic.isChecked() ? MoodPublishResult.ATTRIBUTE_PUBLIC : MoodPublishResult.ATTRIBUTE_PRIVATE;
        otService.publishMood(mood, true);
        setResult(322);
        finish();
    }
}
