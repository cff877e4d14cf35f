/*
 * Test helper that registers a package with Robolectric's package manager in one call; every
 * installed app shares the build's apk file, so size readings and backups work on real bytes.
 */
package com.meldalin.mobilepowercleaner;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

/**
 * Installs apps in Robolectric's package manager as a phone lists them: with a label, an icon,
 * flags, a launcher activity and the build's apk as their apk file.
 */
final class InstalledApps {

    /**
     * Resolved against the working directory the tests run in.
     */
    static final File APK = new File("target/resources.ap_");

    private InstalledApps() {
    }

    static void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.processName = packageName;
        // A non-localized label needs no resources to load.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = APK.getAbsolutePath();
        info.applicationInfo.publicSourceDir = APK.getAbsolutePath();
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        // A plain blue icon, so rows have one to show.
        pm.setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
        // <package>.Main with a MAIN/LAUNCHER filter makes the app launchable; AppManagerTest
        // clears this filter to make one that isn't.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }
}
