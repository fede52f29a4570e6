/*
 * Checks that an ACache reached through the bound OTService and one reached through the
 * application context read and remove the same stored entries.
 */
package com.calvavik.component.utils;

import com.calvavik.TestSupport;
import com.calvavik.service.OTService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ACacheTest {

    @Test
    public void serviceFieldCacheSharesFilesWithTheAppsCache() {
        // OTService makes its ACache before it has a context; it must still work once created.
        OTService service = TestSupport.bindService();
        ACache cache = ACache.get(RuntimeEnvironment.getApplication());
        cache.put("list", new ArrayList<>(Arrays.asList("a", "b")));
        // The list is written through the application's cache and read back through the service's.
        assertEquals(Arrays.asList("a", "b"), ACache.get(service).getAsObject("list"));
        cache.remove("list");
        // Removing the entry through one cache makes it absent through the other.
        assertNull(ACache.get(service).getAsObject("list"));
    }
}
