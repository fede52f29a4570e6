/*
 * Robolectric tests that drive OldTimeActivity against a stub server and a bound OTService. setUp
 * starts the server and binds the service for each test, and each test builds the main screen
 * through AppStart. Because loading is asynchronous, the tests then poll visible texts or state
 * through passUntil, waitFor or idleUntil. They check that the launch setting picks the list
 * fragment and that menu items start other screens. They also check that publishes made through
 * the service show in the private list, that the private list moves from cache to server pages
 * with footer states, and how public rows handle likes, comments, deletions and authors.
 */
package com.calvavik.modules.oldtime;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calvavik.AppStart;
import com.calvavik.R;
import com.calvavik.TestSupport;
import com.calvavik.common.ApiInterface;
import com.calvavik.common.RetrofitSingleton;
import com.calvavik.component.utils.ACache;
import com.calvavik.component.utils.SharedPreferencesUtil;
import com.calvavik.component.utils.Time;
import com.calvavik.modules.message.MessageActivity;
import com.calvavik.modules.oldtime.domain.MoodPublish;
import com.calvavik.modules.oldtime.fragment.OldTimePrivateFragment;
import com.calvavik.modules.oldtime.fragment.OldTimePublicFragment;
import com.calvavik.modules.oldtime.fragment.domain.Mood;
import com.calvavik.modules.setting.SettingActivity;
import com.calvavik.modules.user.UserActivity;
import com.calvavik.service.OTService;
import com.calvavik.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, my moods and the public square. */
@RunWith(RobolectricTestRunner.class)
public class OldTimeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh stub server and service binding come from setUp for every test and are stopped in
     * tearDown.
     */
    private StubServer server;
    private OTService service;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        service = TestSupport.bindService();
    }

    @After
    public void tearDown() {
        server.stop();
        // Undoes the IO scheduler hook that the private list test installs, even when that test
        // fails before its own reset.
        RxJavaHooks.reset();
    }

    private OldTimeActivity main() {
        // Builds a new main screen from an explicit intent, so the launch setting stored
        // beforehand decides which fragment it shows.
        return AppStart.build(new Intent(app, OldTimeActivity.class));
    }

    /** Lets time pass, scrolled to the list's footer, until the footer shows the text. */
    private static void footer(RecyclerView list, String text) {
        // Scrolls on every poll because new pages grow the list, and the end has to be in view
        // again before the footer text can be seen.
        AppStart.passUntil(() -> {
            // The position is the adapter's item count, one past the last index, which brings the
            // list's end on screen.
            list.scrollToPosition(list.getAdapter().getItemCount());
            return AppStart.texts(list).contains(text);
        });
    }

    @Test
    public void startsWithTheListFromSettingsAndReachesPublishingMessagesAndSettings() {
        // With this stored before the screen is built, the container starts with the public
        // fragment instead of the private one.
        SharedPreferencesUtil.setDefaultLaunch(app.getString(R.string.fragment_oldtime_public));
        OldTimeActivity main = main();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OldTimePublicFragment);
        assertEquals(app.getString(R.string.fragment_oldtime_public), AppStart.show(main).getTitle());
        shadowOf(main).clickMenuItem(R.id.action_publish);
        // The publish screen is started for result with request 100, the code that back() relies
        // on when it returns a details result.
        assertEquals(100, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // The two arrays are parallel: the menu item at index i has to start the class at the same
        // index.
        Class<?>[] opened = {MoodPublishActivity.class, MessageActivity.class, SettingActivity.class};
        int[] items = {R.id.action_publish, R.id.action_message, R.id.action_setting};
        for (int i = 0; i < items.length; i++) {
            // getNextStartedActivity consumes each intent, so every loop step sees only the screen
            // its own click started.
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(opened[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Switching replaces the container's fragment with the private list.
        shadowOf(main).clickMenuItem(R.id.action_switch);
        assertTrue(AppStart.show(main).getSupportFragmentManager().findFragmentById(R.id.container) instanceof OldTimePrivateFragment);
    }

    /** Opens the details of the list's top mood, as a tap does. */
    private static MoodDetailsActivity openDetails(OldTimeActivity main, RecyclerView list) {
        // Taps the first child row. peek leaves the intent queued, so back() can later consume it
        // as the intent the result answers.
        list.getChildAt(0).performClick();
        return AppStart.build(shadowOf(main).peekNextStartedActivity());
    }

    /** Waits for the details to finish and hands their result to the main screen (request 100). */
    private static void back(OldTimeActivity main, MoodDetailsActivity details) {
        // The details screen finishes asynchronously after a delete or send, so the result is read
        // only once it is finishing.
        TestSupport.idleUntil(details::isFinishing);
        // Feeds the details' result code and intent to the main screen as the answer to the intent
        // the tap started.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
    }

    private static void deleteIn(MoodDetailsActivity details) {
        // Deleting asks for confirmation, and the positive button of the latest dialog confirms
        // it.
        shadowOf(details).clickMenuItem(R.id.action_mood_del);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void publishBroadcastsAndADeletionInDetailsReachThePrivateList() {
        AppStart.account(server, "mei@example.com");
        OldTimeActivity main = main();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        MoodPublish refused = new MoodPublish();
        refused.text = "发不出去的心情";
        refused.attribute = 5; // the server refuses it: state 102, shown with retry/delete though no mood came yet
        // The refused publish goes through the service, not the UI, and the wait checks both its
        // text and the visible error marker on its row.
        service.publishMood(refused, true);
        AppStart.passUntil(() -> AppStart.texts(list).contains("发不出去的心情")
                && list.getChildAt(0).findViewById(R.id.error).getVisibility() == View.VISIBLE);
        // Tapping a failed row shows a dialog rather than opening details. Its negative button
        // drops the row, so after the next publish the refused text is gone.
        list.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        MoodPublish mood = new MoodPublish();
        mood.text = "刚写下的心情";
        service.publishMood(mood, true);
        AppStart.waitFor(main, "刚写下的心情");
        assertFalse(AppStart.texts(list).contains("发不出去的心情"));

        // The newly published mood sits at the top, so the details opened here are for it, and its
        // deletion must remove it from the list.
        MoodDetailsActivity details = openDetails(main, list);
        deleteIn(details);
        back(main, details);
        TestSupport.idleUntil(() -> !AppStart.texts(list).contains("刚写下的心情"));
    }

    @Test
    public void privateListShowsCacheThenServerPagesWithPendingPublishesOnTop() throws Exception {
        AppStart.account(server, "ming@example.com");
        // Twelve moods go straight to the server through the API. With the pending failed publish
        // on top, the list later holds 13.
        for (int i = 1; i <= 12; i++) TestSupport.ok(RetrofitSingleton.getApiService().publishMood(1, "心情" + i, null, null));
        Mood cached = new Mood();
        cached.text = "缓存里的心情";
        cached.create_time = "2017-06-01 10:00:00";
        // The cache key is the private fragment's simple name, and the value is a one-element list
        // that should show before any server page.
        ACache.get(app).put(OldTimePrivateFragment.class.getSimpleName(), new ArrayList<>(Collections.singletonList(cached)));
        MoodPublish failed = new MoodPublish();
        failed.text = "没发出去的心情";
        failed.state = MoodPublish.STATE_PUBLISH_FAIL;
        // Added directly to the service's pending list, so the private list has to merge it in
        // with state STATE_PUBLISH_FAIL.
        service.moodPublishes.add(failed);

        TestScheduler io = new TestScheduler();
        RxJavaHooks.setOnIOScheduler(scheduler -> io); // the first page's request waits: the cache shows first
        OldTimeActivity main = main();
        OldTimePrivateFragment fragment = (OldTimePrivateFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // While the first page is held by the test scheduler, the cached mood is the last entry in
        // the fragment's list.
        assertEquals("缓存里的心情", fragment.moodList.get(fragment.moodList.size() - 1).text);
        // Reset comes before triggerActions so later requests use the normal IO scheduler, while
        // the queued first-page request still runs now.
        RxJavaHooks.reset();
        io.triggerActions();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        AppStart.waitFor(main, "心情12");
        // Once the server page arrives, the cached entry is replaced rather than kept.
        assertFalse(AppStart.texts(list).contains("缓存里的心情"));
        // The pending failed publish stays at index 0, above the server moods, and its row shows
        // the error marker.
        assertEquals("没发出去的心情", fragment.moodList.get(0).text);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.error).getVisibility());
        list.smoothScrollBy(0, list.getChildAt(0).getHeight() * 2); // the title follows the top mood's month
        // The wait expects the title built from the create time of the entry at index 2 in the
        // month format, followed by " | ".
        AppStart.waitFor(main, Time.getTime("yyyy\u5e74MM\u6708", fragment.moodList.get(2).create_time) + " | ");

        // From here, requests go to a closed port and fail, which gives the load-more failure
        // footer.
        TestSupport.useClosedPort();
        footer(list, "加载失败"); // 102; a load-more ran, so the full first page gave 101
        AppStart.useHost(server.url()); // a new session: the list logs in again
        fragment.onRefresh(); // pulled down: the first page again, 101
        footer(list, "加载中..");
        list.scrollToPosition(0); // scrolled down once more, the rest loads
        footer(list, "没有更多了"); // 100
        // 12 server moods plus the pending publish make 13; the cached mood does not count.
        assertEquals(13, fragment.moodList.size());
        // The first mood published is last, so server moods are ordered newest first below the
        // pending one.
        assertEquals("心情1", fragment.moodList.get(12).text);
    }

    @Test
    public void publicListShowsAuthorsLikesOnceFollowsDetailsAndOpensTheAuthorsPage() {
        // account returns the logged-in user's id, which is used later as the author id for the
        // cache key and the user page extra.
        int author = AppStart.account(server, "hua@example.com");
        ApiInterface api = RetrofitSingleton.getApiService();
        // Keeps the older mood's content id, so its like count can be checked on the server after
        // the newer mood is deleted.
        int older = TestSupport.ok(api.publishMood(2, "早些的心情", null, null)).content_id;
        TestSupport.ok(api.publishMood(2, "广场上的心情", null, null));
        SharedPreferencesUtil.setDefaultLaunch(app.getString(R.string.fragment_oldtime_public));

        OldTimeActivity main = main();
        AppStart.waitFor(main, "hua | ");
        // The public list caches its data in the activity's cache under the fragment's simple name
        // followed by the author id.
        assertNotNull(main.cache.getAsObject(OldTimePublicFragment.class.getSimpleName() + author));
        RecyclerView list = main.findViewById(R.id.recyclerView);
        View row = list.getChildAt(0);
        // Two taps on like leave the count at 1, so a mood is liked only once from the row.
        row.findViewById(R.id.img_like).performClick();
        row.findViewById(R.id.img_like).performClick();
        assertEquals("1", ((TextView) row.findViewById(R.id.text_like)).getText().toString());

        MoodDetailsActivity details = openDetails(main, list);
        AppStart.waitFor(details, "广场上的心情");
        ((TextView) details.findViewById(R.id.editText)).setText("写得真好");
        details.findViewById(R.id.send).performClick();
        TestSupport.idleUntil(() -> details.getMood().comment == 1);
        // The details screen is finished by hand here, and its result then updates the comment
        // count shown on the main screen's row.
        details.finish();
        back(main, details);
        assertEquals("1", ((TextView) AppStart.show(main).findViewById(R.id.text_comments)).getText().toString());

        // The top mood belongs to the logged-in author, so it can be deleted from its details.
        MoodDetailsActivity own = openDetails(main, list);
        deleteIn(own);
        back(main, own);
        AppStart.show(main).findViewById(R.id.img_like).performClick(); // the row that moved up likes its own mood
        // Polls the server through the API until the older mood's like count is 1, proving the
        // like on the moved-up row was sent.
        TestSupport.idleUntil(() -> TestSupport.ok(api.getContentMoodDetails(older)).like == 1);
        // Tapping the author's photo starts UserActivity with the author's id as the userId extra.
        list.getChildAt(0).findViewById(R.id.photo).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(author, page.getIntExtra("userId", 0));
    }

    @Test
    public void squareRowReboundWithoutItsAuthorKeepsNoOldNickAndAFailedLikeShows() throws Exception {
        AppStart.account(server, "hua@example.com");
        TestSupport.ok(RetrofitSingleton.getApiService().publishMood(2, "广场上的心情", null, null));
        SharedPreferencesUtil.setDefaultLaunch(app.getString(R.string.fragment_oldtime_public));
        OldTimeActivity main = main();
        AppStart.waitFor(main, "hua | ");
        OldTimePublicFragment fragment = (OldTimePublicFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // A separate holder is created and bound to position 0 outside the list's layout, so the
        // test controls when it is rebound.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        fragment.moodList.get(0).userInfo = null; // as before its author's info has come
        // Rebinding the same holder after userInfo is cleared must blank the nick, not keep the
        // one from the first bind.
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.user_nick)).getText().toString());

        // With the server unreachable, a like fails, and the main screen shows the connection
        // error text.
        TestSupport.useClosedPort();
        list.getChildAt(0).findViewById(R.id.img_like).performClick();
        AppStart.waitFor(main, "连接服务器失败");
    }
}
