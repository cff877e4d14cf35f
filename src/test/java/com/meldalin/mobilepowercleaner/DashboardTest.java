/*
 * Robolectric tests of the dashboard figures: Device sets memory and StatFs registers storage. The
 * tests follow the arcs and texts on start, on return from a screen and on the periodic refresh,
 * and also run a refresh that arrives after the activity is destroyed.
 */
package com.meldalin.mobilepowercleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.meldalin.mobilepowercleaner.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsFiguresAndRefreshesThemOnReturnAndEveryFiveSeconds() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // a refresh has its figures when asked
        // 1,000,000,000 free of 4,000,000,000 bytes is 75% used, so the memory arc settles at 75.
        Device.useMemory(1_000_000_000L, 4_000_000_000L);
        // 4 GiB of 4096-byte blocks, 1 GiB of them available
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 18, 1 << 18);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ArcProgress memoryArc = activity.findViewById(R.id.arc_progress);
        Device.runUntil(() -> memoryArc.getProgress() == 75);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("Free: 1.00 GB", text(activity, R.id.free_memory));
        assertEquals("Total: 4.00 GB", text(activity, R.id.total_memory));
        // Storage uses decimal units: 2^18 × 4096 = 1,073,741,824 bytes reads 1.07 GB, 2^20 × 4096
        // = 4,294,967,296 reads 4.29 GB, and the arc shows 75% used.
        assertEquals("Free: 1.07 GB", text(activity, R.id.free_storage));
        assertEquals("Total: 4.29 GB", text(activity, R.id.total_storage));
        assertEquals(75, ((ArcProgress) activity.findViewById(R.id.arc_progress2)).getProgress());

        activity.findViewById(R.id.hclean_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.listView).isShown());

        // Memory changes while the dashboard is hidden; onDone must show 3,000,000,000 free, or
        // 25% used, within the one second the looper runs.
        Device.useMemory(3_000_000_000L, 4_000_000_000L);
        activity.onDone();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.findViewById(R.id.listView).isShown());
        assertEquals("Free: 3.00 GB", text(activity, R.id.free_memory));
        assertEquals(25, memoryArc.getProgress());

        Device.useMemory(2_000_000_000L, 4_000_000_000L);
        // No return this time: only the periodic refresh can bring the arc to 50 before runUntil's
        // 20-second limit.
        Device.runUntil(() -> memoryArc.getProgress() == 50);
        assertEquals(50, memoryArc.getProgress());
    }

    @Test
    public void leavesAFinishedActivityAloneWhenARefreshComesLate() {
        List<Runnable> refreshes = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(refreshes::add);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // The refreshes are held back until after destroy and then run; the test passes if nothing
        // throws.
        refreshes.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
