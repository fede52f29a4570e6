/*
 * Starts ImageActivity with three urls, the middle one marked current, and ImageActivitySingle
 * with one url. Only the pager's page count and starting page are checked, and that a tap on the
 * single image finishes its activity. The contents of the images are not checked.
 */
package com.calvavik.modules.image;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.calvavik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {

    @Test
    public void showsAllImagesFromTheTappedOneAndASingleImageClosesOnTap() {
        String[] urls = {"http://127.0.0.1:9/a.png", "http://127.0.0.1:9/b.png", "http://127.0.0.1:9/c.png"};
        ImageActivity images = Robolectric.buildActivity(ImageActivity.class, new Intent()
                .putExtra("urls", urls).putExtra("current_url", urls[1])).setup().get();
        ViewPager pager = images.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // current_url equal to urls[1] opens the pager at index 1, not 0.
        assertEquals(1, pager.getCurrentItem());

        ImageActivitySingle single = Robolectric.buildActivity(ImageActivitySingle.class,
                new Intent().putExtra("url", urls[0])).setup().get();
        // A tap on the single image finishes the activity.
        single.findViewById(R.id.imageView).performClick();
        assertTrue(single.isFinishing());
    }
}
