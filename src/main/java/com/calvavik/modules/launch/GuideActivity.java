package com.calvavik.modules.launch;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.calvavik.R;
import com.calvavik.base.BaseActivity;
import com.calvavik.component.utils.SharedPreferencesUtil;
import com.calvavik.modules.oldtime.OldTimeActivity;

/**
 * First-run guide: its button marks the guide seen and opens the main screen.
 */
public class GuideActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.guide_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferencesUtil.setGuide(1);
                startActivity(new Intent(GuideActivity.this, OldTimeActivity.class));
                finish();
            }
        });
    }
}
