// Device stand-in: what a phone gives and Robolectric does not. Robolectric reports no memory and
// an empty data partition; useThisMachine gives it this machine's. runUntil runs the main looper
// while the app's background threads work, as a phone's main thread would.
package com.meldalin.mobilepowercleaner.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class Device {

    private Device() {
    }

    public static void useThisMachine() throws IOException {
        long availMem = 0;
        long totalMem = 0;
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            String[] field = line.split("\\s+");
            if (field[0].equals("MemTotal:")) {
                totalMem = Long.parseLong(field[1]) * 1024;
            } else if (field[0].equals("MemAvailable:")) {
                availMem = Long.parseLong(field[1]) * 1024;
            }
        }
        useMemory(availMem, totalMem);
        File disk = new File(".");
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks(disk.getTotalSpace()),
                blocks(disk.getFreeSpace()), blocks(disk.getUsableSpace()));
    }

    /** What ActivityManager.getMemoryInfo reports from now on. */
    public static void useMemory(long availMem, long totalMem) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = availMem;
        memory.totalMem = totalMem;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    private static int blocks(long bytes) {
        return (int) (bytes / ShadowStatFs.BLOCK_SIZE);
    }

    /** Runs the main looper, 10 ms a step, until done holds, for 20 s at most. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
