/*
 * Starts LaunchActivity with a stub server running and OTService bound. It checks that both splash
 * texts are visible and non-empty, then waits until the activity's otService field is filled. The
 * server is started before the service is bound, and stopped after each test.
 */
package com.calvavik.modules.launch;

import android.view.View;
import android.widget.TextView;

import com.calvavik.R;
import com.calvavik.TestSupport;
import com.calvavik.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // The service is bound before the activity is built, so the activity has a service to
        // connect to.
        TestSupport.bindService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void splashShowsBothTexts() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        for (int id : new int[]{R.id.launch_text0, R.id.launch_text1}) {
            TextView text = activity.findViewById(id);
            assertEquals(View.VISIBLE, text.getVisibility());
            // Both texts must be filled, not just visible, so an empty layout default fails the
            // check.
            assertFalse(text.getText().toString().isEmpty());
        }
        // Passes only once the activity holds a non-null otService.
        TestSupport.idleUntil(() -> activity.otService != null);
    }
}
