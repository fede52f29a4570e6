/*
 * Drives MoodDetailsActivity against a stub server where the author is signed up in setUp.
 * Activities open through start with a user id, content id, position 4 and the simple name of the
 * fragment class the mood came from. The list is read by adapter position: 0 the author, 1 the
 * mood, 2 the comment title, then comments from 3, then a footer one past the last item. The
 * helpers return null or an empty string while a row is unbound, so idleUntil polls can retry
 * them.
 */
package com.calvavik.modules.oldtime;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvavik.AppStart;
import com.calvavik.R;
import com.calvavik.TestSupport;
import com.calvavik.common.ApiInterface;
import com.calvavik.common.RetrofitSingleton;
import com.calvavik.component.utils.SharedPreferencesUtil;
import com.calvavik.modules.oldtime.fragment.OldTimePrivateFragment;
import com.calvavik.modules.oldtime.fragment.OldTimePublicFragment;
import com.calvavik.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.calvavik.TestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoodDetailsActivityTest {

    private StubServer server;
    private ApiInterface api;
    private int author;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        api = RetrofitSingleton.getApiService();
        // The session belongs to the author until a test signs up someone else.
        author = TestSupport.signUp(server, "author@example.com", "secret1");
        TestSupport.bindService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void moodFromTheSquareTakesACommentOneLikeAndOneReport() {
        int contentId = ok(api.publishMood(2, "今天很好", null, null)).content_id;
        // The reader's sign-up makes every action in the activity the reader's, not the author's.
        TestSupport.signUp(server, "reader@example.com", "secret1");
        MoodDetailsActivity activity = start(author, contentId, OldTimePublicFragment.class);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        TestSupport.idleUntil(() -> "今天很好".equals(text(list, 1, R.id.content)));
        assertEquals("author", text(list, 0, R.id.nick));

        // An empty comment is not sent. A dialog asks for text.
        activity.findViewById(R.id.send).performClick();
        assertEquals("请填写评论内容！", dialogMessage());
        ((EditText) activity.findViewById(R.id.editText)).setText("赞同");
        activity.findViewById(R.id.send).performClick();
        // The new comment becomes the first comment row at position 3, and the title count reads
        // 1.
        TestSupport.idleUntil(() -> "赞同".equals(text(list, 3, R.id.content)));
        assertEquals("评论 (1)", text(list, 2, R.id.comment_title));

        View like = row(list, 1).findViewById(R.id.img_like);
        like.performClick();
        // The second tap adds no like: the shown count and the server's count both stay at 1.
        like.performClick();
        assertEquals("1", text(list, 1, R.id.text_like));
        TestSupport.idleUntil(() -> ok(api.getContentMoodDetails(contentId)).like == 1);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The report item is shown to a reader who is not the owner.
        assertTrue(toolbar.getMenu().findItem(R.id.action_mood_inform).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_mood_inform);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the report stores it under the content id in SharedPreferences.
        TestSupport.idleUntil(() -> SharedPreferencesUtil.getIsInform(contentId));
        shadowOf(activity).clickMenuItem(R.id.action_mood_inform);
        // Once stored, the report item opens no new dialog, so the latest dialog is still the
        // first confirmation.
        assertSame(confirm, ShadowDialog.getLatestDialog());
    }

    @Test
    public void ownMoodIsDeletedAfterConfirmationAndThePositionGoesBack() {
        // With the stored user id equal to the author, the activity treats the viewer as owner:
        // delete is shown and report hidden.
        SharedPreferencesUtil.setUserId(author);
        // Attribute 1 makes the mood private, and it is opened as if from OldTimePrivateFragment.
        int contentId = ok(api.publishMood(1, "删掉它", null, null)).content_id;
        MoodDetailsActivity activity = start(author, contentId, OldTimePrivateFragment.class);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        TestSupport.idleUntil(() -> "删掉它".equals(text(list, 1, R.id.content)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_mood_del).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.action_mood_inform).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_mood_del);
        assertEquals("删除后将无法恢复！", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(activity::isFinishing);
        // The result returns code 325 with INTENT_DELETE true and the same position, 4, that start
        // passed in, and the mood is gone from the private list.
        assertEquals(325, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra(MoodDetailsActivity.INTENT_DELETE, false));
        assertEquals(4, result.getIntExtra(MoodDetailsActivity.INTENT_POSITION, -1));
        assertTrue(ok(api.getContentMoodPrivate(-1, 10)).isEmpty());
    }

    @Test
    public void commentsComeTenAtATimeAfterTheThreeFixedRows() {
        int contentId = ok(api.publishMood(2, "评论很多", null, null)).content_id;
        // Twelve comments, 'c1' to 'c12'. Newest first, the first page of 10 fills positions 3 to
        // 12 with 'c12' down to 'c3', giving 13 items.
        for (int i = 1; i <= 12; i++) ok(api.addContentComment(contentId, "c" + i));
        MoodDetailsActivity activity = start(author, contentId, OldTimePublicFragment.class);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() >= 13);
        assertEquals("评论 (12)", text(list, 2, R.id.comment_title));
        assertEquals("c12", text(list, 3, R.id.content));

        // a full page leaves the footer at "more": reaching it loads the page after c3's id
        TestSupport.idleUntil(() -> {
            // Scrolling to the footer's position binds it, which requests the next page. 'c2' and
            // 'c1' then take positions 13 and 14, making 15 items, and the footer shows the
            // no-more text.
            list.scrollToPosition(list.getAdapter().getItemCount());
            return list.getAdapter().getItemCount() == 15 && "没有更多了".equals(footer(list));
        });
        assertEquals("c1", text(list, 14, R.id.content));
    }

    @Test
    public void aFailedLikeShowsAndACommentSentBeforeTheMoodLoadedIsNoFailure() throws Exception {
        // The stored account lets a request log in again once the session is lost.
        SharedPreferencesUtil.setAccount("author@example.com");
        SharedPreferencesUtil.setPassword("secret1");
        int contentId = ok(api.publishMood(2, "今天很好", null, null)).content_id;
        // This mood is never shown before the server is cut off, so its details load fails.
        int unseen = ok(api.publishMood(2, "还没加载的心情", null, null)).content_id;
        MoodDetailsActivity activity = start(author, contentId, OldTimePublicFragment.class);
        AppStart.waitFor(activity, "今天很好");
        // Every later call fails to connect, so the like on the loaded mood fails and its
        // connection failure text is shown.
        TestSupport.useClosedPort();
        row(activity.findViewById(R.id.recyclerView), 1).findViewById(R.id.img_like).performClick();
        AppStart.waitFor(activity, "连接服务器失败");

        MoodDetailsActivity notLoaded = start(author, unseen, OldTimePublicFragment.class);
        // Opening the second mood while cut off fails its load, which shows only as the progress
        // view turning GONE.
        TestSupport.idleUntil(() -> notLoaded.findViewById(R.id.progress).getVisibility() == View.GONE); // the load failed
        AppStart.useHost(server.url()); // a new session: the comment logs in again first
        EditText comment = notLoaded.findViewById(R.id.editText);
        comment.setText("先评论");
        notLoaded.findViewById(R.id.send).performClick();
        // The field is cleared and re-enabled only after the server has answered the comment.
        TestSupport.idleUntil(() -> comment.length() == 0 && comment.isEnabled()); // accepted and answered
        // The server counts the comment on the unloaded mood.
        assertEquals(1, ok(api.getContentMoodDetails(unseen)).comment);
        AppStart.show(notLoaded);
        // No server error text may be shown anywhere in the window after that comment.
        assertFalse(AppStart.texts(notLoaded.getWindow().getDecorView()).contains("服务器内部错误"));
    }

    /**
     * Position 4 is an arbitrary value that the delete test expects back in the result. BOOT_TAG
     * gets the fragment class's simple name.
     */
    private MoodDetailsActivity start(int userId, int contentId, Class<?> list) {
        return Robolectric.buildActivity(MoodDetailsActivity.class, new Intent()
                .putExtra(MoodDetailsActivity.USER_ID, userId)
                .putExtra(MoodDetailsActivity.CONTENT_ID, contentId)
                .putExtra(MoodDetailsActivity.INTENT_POSITION, 4)
                .putExtra(MoodDetailsActivity.BOOT_TAG, list.getSimpleName())).setup().get();
    }

    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null while the position has no bound view holder.
        return holder == null ? null : holder.itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        View row = row(list, position);
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String footer(RecyclerView list) {
        // The footer is the item one past the adapter's count, and the whole item is a TextView.
        View row = row(list, list.getAdapter().getItemCount());
        return row == null ? "" : ((TextView) row).getText().toString();
    }

    private static String dialogMessage() {
        // Reads the message view of the most recent dialog, whichever screen opened it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
