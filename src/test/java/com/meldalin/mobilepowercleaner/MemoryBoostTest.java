/*
 * Robolectric test of Memory Boost on a Linux machine: it starts real processes named after
 * installed packages and runs the boost to Complete. It then checks that only the user app is
 * killed, the toast, and the delayed return to the dashboard.
 */
package com.meldalin.mobilepowercleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.widget.TextView;

import com.meldalin.mobilepowercleaner.device.Device;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemoryBoostTest {

    /**
     * Started processes, destroyed after each test.
     */
    private final List<Process> processes = new ArrayList<>();

    /**
     * Runs a process that AndroidProcesses reads as the app's: its command line is the package
     * name, and /data/data holds the package's folder.
     */
    private void run(String packageName) throws Exception {
        new File("/data/data", packageName).mkdirs();
        // exec -a makes the package name cat's argv[0]; cat waits on its open stdin and so lives
        // until destroyed.
        Process process = new ProcessBuilder("bash", "-c", "exec -a " + packageName + " cat").start();
        processes.add(process);
        // Until bash has exec'd, the cmdline is still bash's own, so the loop waits for the
        // package name to appear.
        while (!new String(Files.readAllBytes(Paths.get("/proc/" + process.pid() + "/cmdline"))).startsWith(packageName)) {
            Thread.sleep(10);
        }
    }

    @After
    public void removeProcesses() throws Exception {
        for (Process process : processes) {
            process.destroy();
        }
        // Removes the folders that run created under /data/data.
        FileUtils.deleteDirectory(new File("/data/data/com.example.busy"));
        FileUtils.deleteDirectory(new File("/data/data/com.example.system"));
    }

    @Test
    public void killsTheUserAppOnlyAndReturns() throws Exception {
        InstalledApps.install("com.example.busy", "Busy", 0);
        InstalledApps.install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
        run("com.example.busy");
        // Both run; the system app must survive the boost.
        run("com.example.system");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.findViewById(R.id.mboost_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView progress = activity.findViewById(R.id.tv_progress);
        Device.runUntil(() -> progress.getText().toString().equals("Complete"));

        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow records the last package passed to killBackgroundProcesses; with the count of
        // 1 in the toast, this shows only busy was killed.
        assertEquals("com.example.busy", shadowOf(am).getBackgroundPackage());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cleared apps: 1 Released Memory: "));
        // Right after Complete the dashboard is still hidden.
        assertFalse(activity.findViewById(R.id.listView).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.findViewById(R.id.listView).isShown());
    }
}
