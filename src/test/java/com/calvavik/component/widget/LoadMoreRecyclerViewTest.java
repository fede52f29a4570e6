/*
 * Drives LoadMoreRecyclerView's footer with a three-item adapter. The footer becomes the fourth
 * child after the adapter's rows, and notifyDataChange sets its state. State 100 shows the no-more
 * text and 102 the failure text. A counter on the load-more listener records whether either change
 * requested more data.
 */
package com.calvavik.component.widget;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvavik.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoadMoreRecyclerViewTest {

    @Test
    public void footerFollowsStates() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadMoreRecyclerView list = new LoadMoreRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Fixed count of 3. Each row is a bare TextView, and binding does nothing.
        RecyclerView.Adapter<RecyclerView.ViewHolder> own = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        list.setAdapter(own);
        AtomicInteger loads = new AtomicInteger();
        // Counts load-more requests. It must stay 0 through both state changes below.
        list.setLoadMoreListener(loads::incrementAndGet);
        activity.setContentView(list);

        // getAdapter returns the adapter that was set, not a footer-adding wrapper.
        assertEquals(own, list.getAdapter());
        list.notifyDataChange(100);
        // 3 rows plus the footer make 4 children once layout has run.
        TestSupport.idleUntil(() -> list.getChildCount() == 4);
        assertEquals("没有更多了", ((TextView) list.getChildAt(3)).getText().toString());

        list.notifyDataChange(102);
        // The footer keeps child index 3. Only its text changes when the state moves from 100 to
        // 102.
        TestSupport.idleUntil(() -> "加载失败".equals(((TextView) list.getChildAt(3)).getText().toString()));
        assertEquals(0, loads.get());
    }
}
