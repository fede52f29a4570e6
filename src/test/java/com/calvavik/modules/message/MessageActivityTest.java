/*
 * Checks that MessageActivity recovers from a lost session and binds message rows. The owner
 * publishes a mood, and a reader likes it and comments on it, leaving two messages for the owner.
 * A fresh RetrofitSingleton with the owner's stored account forces the activity to log in again
 * before it loads. A second test shows that a failed first load still hides the progress overlay.
 */
package com.calvavik.modules.message;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calvavik.R;
import com.calvavik.TestSupport;
import com.calvavik.common.ApiInterface;
import com.calvavik.common.RetrofitSingleton;
import com.calvavik.component.utils.SharedPreferencesUtil;
import com.calvavik.modules.user.UserActivity;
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
public class MessageActivityTest {

    @Test
    public void logsInAgainAndShowsTheMessagesTextField() {
        StubServer server = TestSupport.startServer();
        ApiInterface api = RetrofitSingleton.getApiService();
        // The owner's user id is kept to compare with the id stored after the activity logs in
        // again.
        int owner = TestSupport.signUp(server, "owner@example.com", "secret1");
        int contentId = ok(api.publishMood(2, "我的心情", null, null)).content_id;
        // Signing up the reader moves the session to them, so the like and comment come from the
        // reader.
        int reader = TestSupport.signUp(server, "reader@example.com", "secret1");
        ok(api.addContentLike(contentId));
        ok(api.addContentComment(contentId, "写得好"));
        RetrofitSingleton.init(RuntimeEnvironment.getApplication());   // no session: the server answers -2
        SharedPreferencesUtil.setAccount("owner@example.com");
        SharedPreferencesUtil.setPassword("secret1");
        // The service is bound after the stored account is set.
        TestSupport.bindService();

        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Waits until both rows are in the adapter and row 1 is bound, so its views can be read.
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        // The stored user id comes from the new login and must be the owner's.
        assertEquals(owner, SharedPreferencesUtil.getUserId());
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        // Newest first: the comment sits at position 0 and the like at position 1, each text
        // naming the reader.
        assertEquals("reader 评论了你的心情：写得好", ((TextView) newest.findViewById(R.id.content)).getText().toString());
        assertEquals("reader", ((TextView) newest.findViewById(R.id.user_nick)).getText().toString());
        View older = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("reader 赞了你的心情", ((TextView) older.findViewById(R.id.content)).getText().toString());

        newest.findViewById(R.id.photo).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), page.getComponent().getClassName());
        // Tapping the sender's photo opens UserActivity with the reader's id under 'userId'.
        assertEquals(reader, page.getIntExtra("userId", 0));
        server.stop();
    }

    @Test
    public void failedFirstLoadHidesTheProgressOverlay() throws Exception {
        // Every call fails to connect, so the first load of messages fails.
        TestSupport.useClosedPort();
        TestSupport.bindService();
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // Passes only if the failure path sets the progress view to GONE.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
    }
}
