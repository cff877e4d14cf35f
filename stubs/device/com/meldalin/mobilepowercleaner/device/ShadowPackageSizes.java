// Device stand-in: package sizes as a phone gives them. Robolectric's package manager answers on the
// main looper, where AppFragment waits for the answer; this shadow measures the package on this
// machine (its apk, the external cache folder that JunkFragment deletes, and its folder under
// Android/media) and answers from another thread, as a phone's binder thread does.
package com.meldalin.mobilepowercleaner.device;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.os.Environment;

import org.apache.commons.io.FileUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.File;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowPackageSizes extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected void getPackageSizeInfoAsUser(String packageName, int userId, Object observer) {
        Context app = RuntimeEnvironment.getApplication();
        // Only code, external cache and external media sizes are filled; cacheSize and dataSize
        // stay 0 and userId is ignored, where a phone's package manager measures them all for that
        // user.
        PackageStats stats = new PackageStats(packageName);
        try {
            stats.codeSize = new File(app.getPackageManager().getApplicationInfo(packageName, 0).sourceDir).length();
        } catch (Exception e) {
            // not installed, or no apk: no code size
        }
        File externalCache = new File(app.getExternalCacheDir().getPath().replace(app.getPackageName(), packageName));
        if (externalCache.isDirectory()) {
            stats.externalCacheSize = FileUtils.sizeOfDirectory(externalCache);
        }
        File externalMedia = new File(Environment.getExternalStorageDirectory(), "Android/media/" + packageName);
        if (externalMedia.isDirectory()) {
            stats.externalMediaSize = FileUtils.sizeOfDirectory(externalMedia);
        }
        new Thread(() -> {
            try {
                ((IPackageStatsObserver) observer).onGetStatsCompleted(stats, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
