/*
 * Robolectric test of Junk Files: three installed apps get external caches of set sizes and the
 * scan runs to Complete. The test then checks which folders are gone, the released total and the
 * return to the dashboard.
 */
package com.meldalin.mobilepowercleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.format.Formatter;
import android.widget.TextView;

import com.meldalin.mobilepowercleaner.device.Device;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class JunkFilesTest {

    private static File externalCache(MainActivity activity, String packageName, int bytes) throws Exception {
        // Another package's external cache path, made by swapping this app's package name into its
        // own; ShadowPackageSizes measures the same folder.
        File folder = new File(activity.getExternalCacheDir().getPath().replace(activity.getPackageName(), packageName));
        FileUtils.writeByteArrayToFile(new File(folder, "cache.bin"), new byte[bytes]);
        return folder;
    }

    @Test
    public void deletesTheBigExternalCachesAndReturns() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        InstalledApps.install("com.example.big", "Big", 0);
        InstalledApps.install("com.example.bigger", "Bigger", 0);
        InstalledApps.install("com.example.small", "Small", 0);
        File big = externalCache(activity, "com.example.big", 9000);
        File bigger = externalCache(activity, "com.example.bigger", 20000);
        // 9,000 and 20,000 bytes are deleted and 8,999 is kept, so the cut lies at 9,000 bytes;
        // the toast reports 9,000 + 20,000 = 29,000.
        File small = externalCache(activity, "com.example.small", 8999);

        activity.findViewById(R.id.jclean_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView progress = activity.findViewById(R.id.tv_progress);
        // runUntil keeps the main looper turning while the scan works on other threads.
        Device.runUntil(() -> progress.getText().toString().equals("Complete"));

        assertFalse(big.exists());
        assertFalse(bigger.exists());
        assertTrue(small.exists());
        assertEquals("Released space: " + Formatter.formatFileSize(activity, 29000), ShadowToast.getTextOfLatestToast());
        // The dashboard comes back about two seconds after Complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.findViewById(R.id.listView).isShown());
    }
}
