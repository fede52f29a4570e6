package com.calvavik.modules.image;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calvavik.R;

/**
 * 单图查看："url" 的图片；点击返回
 */
public class ImageActivitySingle extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_single);
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        Glide.with(this).load(getIntent().getStringExtra("url")).into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
