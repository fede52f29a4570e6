package com.calvavik.modules.user;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.calvavik.R;
import com.calvavik.TestSupport;
import com.calvavik.common.ApiInterface;
import com.calvavik.common.RetrofitSingleton;
import com.calvavik.modules.oldtime.MoodDetailsActivity;
import com.calvavik.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.calvavik.TestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    @Test
    public void showsTheUserAndOnlyTheirPublicMoods() {
        StubServer server = TestSupport.startServer();
        ApiInterface api = RetrofitSingleton.getApiService();
        int userId = TestSupport.signUp(server, "someone@example.com", "secret1");
        ok(api.publishMood(2, "公开一", null, null));
        ok(api.publishMood(1, "私密", null, null));
        int newest = ok(api.publishMood(2, "公开二", null, null)).content_id;
        RetrofitSingleton.init(RuntimeEnvironment.getApplication());   // a visitor

        UserActivity activity = Robolectric.buildActivity(UserActivity.class, new Intent().putExtra("userId", userId)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        TestSupport.idleUntil(() -> activity.userInfo != null && list.getAdapter().getItemCount() == 4
                && list.findViewHolderForAdapterPosition(3) != null);
        assertEquals("someone", text(list, 0, R.id.nick));
        assertEquals("TA公开的", text(list, 1, R.id.title));
        assertEquals("公开二", text(list, 2, R.id.text_content));
        assertEquals("公开一", text(list, 3, R.id.text_content));

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(MoodDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(newest, details.getIntExtra(MoodDetailsActivity.CONTENT_ID, 0));
        assertEquals(userId, details.getIntExtra(MoodDetailsActivity.USER_ID, 0));
        server.stop();
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }
}
