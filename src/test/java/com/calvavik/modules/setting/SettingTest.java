/*
 * Robolectric tests for the settings screen, feedback and about screens, and the version check and
 * app download run by OTService with progress in a notification. setUp starts the stub server and
 * binds the service, and settings() returns only once the activity has its service, since the
 * version check goes through it. An update goes from the version row, to a dialog with release
 * notes, to OK, to notification 100 with title and percent, and then to an install intent for the
 * cached APK. The test checks that this APK's bytes match the server's file. A failing download is
 * checked for a 404 answer and for a stopped server.
 */
package com.calvavik.modules.setting;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.calvavik.R;
import com.calvavik.TestSupport;
import com.calvavik.base.BaseApplication;
import com.calvavik.component.utils.SharedPreferencesUtil;
import com.calvavik.modules.user.UserSettingActivity;
import com.calvavik.service.OTService;
import com.calvavik.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static com.calvavik.TestSupport.clickDialogOk;
import static com.calvavik.TestSupport.dialogText;
import static com.calvavik.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, feedback, version check and app update, about. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private final Application app = RuntimeEnvironment.getApplication();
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
    }

    private SettingActivity settings() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The service binds asynchronously, and version checks use otService, so the helper waits
        // until it is set.
        idleUntil(() -> activity.otService != null);
        return activity;
    }

    private String started(Activity activity, int id) {
        // Clicks the view and returns the class name of the screen it started, consuming that
        // intent.
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The text of a view of the update notification, or null when none is shown. */
    private String notification(int id) {
        // The update notification uses id 100, and null means none is posted yet.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100);
        // The notification's content is remote views, which are inflated into a real view here to
        // read a child's text.
        return n == null ? null : ((TextView) n.contentView.apply(app, null).findViewById(id)).getText().toString();
    }

    @Test
    public void settingsOpenScreensAndStoreChoices() {
        SharedPreferencesUtil.setUserId(7);
        SettingActivity activity = settings();
        activity.findViewById(R.id.accountLayout).performClick();
        Intent account = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserSettingActivity.class.getName(), account.getComponent().getClassName());
        // The stored user id 7 has to reach the account screen as its userId extra.
        assertEquals(7, account.getIntExtra("userId", 0));
        assertEquals(FeedbackActivity.class.getName(), started(activity, R.id.feedbackLayout));
        assertEquals(AboutActivity.class.getName(), started(activity, R.id.aboutLayout));

        ((Switch) activity.findViewById(R.id.tasteSwitch)).setChecked(true);
        assertEquals(activity.getString(R.string.taste_content), dialogText());
        assertTrue(SharedPreferencesUtil.getTasteVersion());

        TextView launch = activity.findViewById(R.id.launch);
        // No launch choice is stored in this test, so the label shows the private list.
        assertEquals(activity.getString(R.string.fragment_oldtime_private), launch.getText().toString());
        activity.findViewById(R.id.launchLayout).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the launch dialog is the public list, and both the stored preference and the
        // label follow the choice.
        items.performItemClick(null, 1, 1);
        String publicList = activity.getString(R.string.fragment_oldtime_public);
        assertEquals(publicList, SharedPreferencesUtil.getDefaultLaunch());
        assertEquals(publicList, launch.getText().toString());
    }

    @Test
    public void newVersionIsDownloadedAndInstalled() throws Exception {
        SettingActivity activity = settings();
        activity.findViewById(R.id.versionLayout).performClick();
        // The release notes come from the server asynchronously, so the test waits for the dialog
        // to show them.
        idleUntil(() -> "心情广场可以举报；修复若干问题".equals(dialogText()));
        // Holding the server's monitor keeps it from answering the download while the block runs,
        // so the notification can be read at its start: version title and 0%.
        synchronized (server) { // the server answers nothing yet: the notification shows the start
            clickDialogOk("心情广场可以举报；修复若干问题");
            assertEquals("1.1", notification(R.id.notification_title));
            assertEquals("0%", notification(R.id.notification_percent));
        }
        // The install screen is started from the application context once the download completes.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        // The download is written to app/oldtime.apk under BaseApplication.cacheDir, and the
        // install intent views that path with the APK MIME type.
        File apk = new File(BaseApplication.cacheDir + "/app/oldtime.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        // Reads the same file from the server and compares it byte for byte with the downloaded
        // copy.
        try (InputStream in = new URL(server.url() + "app/oldtime-1.1.apk").openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(apk.toPath()));
        }
    }

    @Test
    public void tasteFlagReachesVersionCheck() {
        // With the taste flag set, the version check returns different release notes, which shows
        // that the flag reaches the request.
        SharedPreferencesUtil.setTasteVersion(true);
        settings().findViewById(R.id.versionLayout).performClick();
        idleUntil(() -> "测试版：个人主页".equals(dialogText()));
    }

    @Test
    public void failedDownloadShowsInNotification() {
        service.downloadNewVersionApp(server.url() + "app/oldtime-9.9.apk", "9.9"); // the server answers 404
        // A failed download shows its failure as the notification title and starts no install
        // screen.
        idleUntil(() -> "下载失败".equals(notification(R.id.notification_title)));
        assertNull(shadowOf(app).getNextStartedActivity());
        // After the server stops, the same URL fails at the connection instead of with 404, and it
        // must end the same way.
        server.stop();
        service.downloadNewVersionApp(server.url() + "app/oldtime-1.1.apk", "1.1");
        idleUntil(() -> "下载失败".equals(notification(R.id.notification_title)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void feedbackNeedsTextThenThanks() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Submitting with no text shows a prompt dialog instead of sending.
        shadowOf(activity).clickMenuItem(R.id.action_feedback_submit);
        assertEquals("请填写反馈内容！", dialogText());
        ((EditText) activity.findViewById(R.id.text)).setText("好用");
        shadowOf(activity).clickMenuItem(R.id.action_feedback_submit);
        // After the thanks dialog is confirmed, the feedback screen finishes.
        clickDialogOk("感谢反馈！");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("OldTime 1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
    }
}
