/*
 * Tests the publishing of moods with photos in three ways: through MoodPublishActivity's gallery
 * picks and send button, through OSSUpload directly, and through OTService resending a failed
 * publish when a new service is created. A receiver registered in setUp records each broadcast
 * MoodPublish's state and flag. Tests wait for state 102 (failed) or 103 (published) rather than
 * fixed delays. The server is shared across tests, so each test signs up a fresh email. Photos are
 * tiny generated PNGs, read back from their urls and compared byte for byte.
 */
package com.calvavik.modules.oldtime;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calvavik.AppStart;
import com.calvavik.R;
import com.calvavik.TestSupport;
import com.calvavik.common.RetrofitSingleton;
import com.calvavik.component.utils.SharedPreferencesUtil;
import com.calvavik.modules.oldtime.domain.MoodPublish;
import com.calvavik.modules.oldtime.fragment.domain.Mood;
import com.calvavik.oldtime.oss.OSSUpload;
import com.calvavik.service.OTService;
import com.calvavik.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoodPublishActivityTest {

    private StubServer server;
    /** States of OTService's publish broadcasts, as they arrive. */
    private final List<Integer> states = new ArrayList<>();
    /**
     * The flag of the most recent broadcast mood. It names that mood's folder under
     * MoodPublishActivity.PATH.
     */
    private int flag;
    private int userId;

    @Before
    public void setUp() {
        server = TestSupport.sharedServer();
        // nanoTime keeps each test's account distinct on the shared server.
        String email = "p" + System.nanoTime() + "@example.com";
        userId = TestSupport.signUp(server, email, "secret1");
        SharedPreferencesUtil.setAccount(email);
        SharedPreferencesUtil.setPassword("secret1");
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every broadcast on this action carries its MoodPublish under the
                // ACTION_MOOD_PUBLISH_FAIL key, including the one for state 103.
                MoodPublish mood = (MoodPublish) intent.getSerializableExtra(OTService.ACTION_MOOD_PUBLISH_FAIL);
                states.add(mood.state);
                flag = mood.flag;
            }
        }, new IntentFilter(OTService.BROADCAST_ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    /** Writes the text, picks each photo from the gallery and sends the mood. */
    private static MoodPublishActivity publish(String text, byte[]... photos) throws Exception {
        TestSupport.bindService();
        MoodPublishActivity activity = Robolectric.buildActivity(MoodPublishActivity.class).setup().get();
        // Send is pressed only after the activity holds its service.
        TestSupport.idleUntil(() -> activity.otService != null);
        ((EditText) activity.findViewById(R.id.text)).setText(text);
        ((CheckBox) activity.findViewById(R.id.is_public)).setChecked(true);
        for (byte[] photo : photos) {
            activity.findViewById(R.id.add_photo).performClick();
            // Each add_photo tap must start an ACTION_GET_CONTENT pick. The result returns a file
            // Uri of a temp copy of the photo.
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(write(photo))));
        }
        activity.findViewById(R.id.send).performClick();
        return activity;
    }

    @Test
    public void publishesTextAndTwoPhotosFromTheGallery() throws Exception {
        byte[][] photos = {png(0xff0000), png(0x0000ff)};
        // Result code 322 is already set once send is tapped. The upload and publish finish later,
        // hence the wait for 103.
        assertEquals(322, shadowOf(publish("两张照片", photos)).getResultCode());

        TestSupport.idleUntil(() -> states.contains(103));
        Mood mood = TestSupport.ok(RetrofitSingleton.getApiService().getContentMoodPrivate(-1, 10)).get(0);
        assertEquals("两张照片", mood.text);
        assertEquals(2, mood.attribute);
        // img_url holds the photo urls joined by ';' in the order they were picked.
        String[] urls = mood.img_url.split(";");
        assertEquals(2, urls.length);
        assertArrayEquals(photos[0], read(urls[0]));
        assertArrayEquals(photos[1], read(urls[1]));
        // After publishing, the mood's folder under PATH is gone.
        assertFalse(new File(MoodPublishActivity.PATH + "/" + flag).exists());
    }

    @Test
    public void uploadJoinsKeysInInputOrder() throws Exception {
        byte[][] photos = {png(0xff0000), png(0x00ff00), png(0x0000ff), png(0x000000)};
        String[] paths = new String[photos.length];
        for (int i = 0; i < photos.length; i++) paths[i] = write(photos[i]).getPath();
        AtomicReference<String> answer = new AtomicReference<>();
        // Success and failure both store into the same reference. The pattern check below tells
        // them apart and prints the answer if it fails.
        OSSUpload.get(RuntimeEnvironment.getApplication(), server.url() + StubServer.STS_PATH)
                .uploadImage(paths, "t/", answer::set, answer::set);
        TestSupport.idleUntil(() -> answer.get() != null);

        // Four keys, each 't/' plus 32 hex digits and an extension, each followed by ';',
        // including the last.
        assertTrue(answer.get(), answer.get().matches("(t/[0-9a-f]{32}\\.[a-z]+;){4}"));
        String[] keys = answer.get().split(";");
        for (int i = 0; i < photos.length; i++) {
            // keys[i] serves the bytes of photos[i], so the join keeps the input order even though
            // uploads may finish in any order.
            assertArrayEquals(photos[i], read(server.url() + keys[i]));
        }
    }

    @Test
    public void failedUploadIsMarked102AndResentAfterRestart() throws Exception {
        OTService service = TestSupport.bindService();
        MoodPublish mood = new MoodPublish();
        mood.text = "稍后重发";
        // The file under PATH/flag/0 does not exist yet, so this first attempt must fail.
        File photo = new File(MoodPublishActivity.PATH + "/" + mood.flag, "0");
        mood.imgUrls = new ArrayList<>(Collections.singletonList(photo.getPath()));
        service.publishMood(mood, true);   // the photo is not there yet: the upload fails
        TestSupport.idleUntil(() -> states.contains(102));

        photo.getParentFile().mkdirs();
        // The photo is written only after state 102, so only the retry can find it.
        Files.write(photo.toPath(), png(0x00ff00));
        // A new service's create resends the pending mood. Once it reaches 103 its pending list is
        // empty.
        OTService restarted = Robolectric.buildService(OTService.class).create().get();
        TestSupport.idleUntil(() -> states.contains(103));
        assertTrue(restarted.moodPublishes.isEmpty());
        assertEquals("稍后重发", TestSupport.ok(RetrofitSingleton.getApiService().getContentMoodPrivate(-1, 10)).get(0).text);
    }

    @Test
    public void photoMoodWhosePublishFailedAfterItsUploadIsResentWithItsPhoto() throws Exception {
        SharedPreferencesUtil.setUserId(userId);
        // OSSUpload.get runs with the server's STS path while the server is still reachable.
        OSSUpload.get(RuntimeEnvironment.getApplication(), server.url() + StubServer.STS_PATH); // keeps the stand-in
        TestSupport.useClosedPort();
        byte[] photo = png(0xffff00);
        publish("发表失败的照片", photo);   // the photo uploads, the publish call finds no server
        TestSupport.idleUntil(() -> states.contains(102));

        AppStart.useHost(server.url());
        // Creating a new service picks up the mood marked 102 and publishes it now that the host
        // works again.
        Robolectric.buildService(OTService.class).create();   // the next start resends it
        TestSupport.idleUntil(() -> states.contains(103));
        Mood mood = TestSupport.ok(RetrofitSingleton.getApiService().getContentMoodPrivate(-1, 10)).get(0);
        assertEquals("发表失败的照片", mood.text);
        // The resent mood keeps the url of the photo uploaded on the first attempt, with the same
        // bytes.
        assertArrayEquals(photo, read(mood.img_url.split(";")[0]));
    }

    private static byte[] png(int rgb) throws Exception {
        // A 2x2 image with only the top-left pixel set, so each rgb value gives different PNG
        // bytes.
        BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static File write(byte[] bytes) throws Exception {
        // Each call creates a new temp file, so photos never overwrite one another.
        File file = File.createTempFile("photo", ".png");
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static byte[] read(String url) throws Exception {
        // Reads the whole body at the url, from the stub server or from storage.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
