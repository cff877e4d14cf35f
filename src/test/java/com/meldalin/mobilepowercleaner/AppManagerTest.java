/*
 * Robolectric tests of App Manager: setup installs two user apps and one system app and opens the
 * screen from the dashboard. The tests drive the app list through fresh row views, checkboxes,
 * item clicks and buttons, and read the results from started intents, toasts, files and the backup
 * list.
 */
package com.meldalin.mobilepowercleaner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    private MainActivity activity;
    private ListView apps;

    @Before
    public void openAppManager() throws Exception {
        // Installed before the activity starts so the list loaded on opening sees them; Maps'
        // 100,000 bytes under Android/media count toward its size through ShadowPackageSizes.
        InstalledApps.install("com.example.notes", "Notes", 0);
        InstalledApps.install("com.example.maps", "Maps", 0);
        FileUtils.writeByteArrayToFile(new File(Environment.getExternalStorageDirectory(), "Android/media/com.example.maps/clip.bin"), new byte[100_000]);
        InstalledApps.install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
        activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.amanager_button).performClick();
        // Runs the queued fragment transactions so listView2 exists when it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        apps = activity.findViewById(R.id.listView2);
    }

    private View row(int position) {
        // A new row view from the adapter on each call, so clicks go through the listeners the
        // adapter binds.
        return apps.getAdapter().getView(position, null, apps);
    }

    private int position(String label) {
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            // Rows show the label followed by one space.
            if (((TextView) row(i).findViewById(R.id.textView)).getText().toString().equals(label + " ")) {
                return i;
            }
        }
        throw new AssertionError(label + " is not listed");
    }

    private void check(String label) {
        row(position(label)).findViewById(R.id.checkBox1).performClick();
    }

    private String startedPackage() {
        // Started intents are consumed in order; null once none are left.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void listsUserAppsAndUninstallsFromTheDetails() {
        // The system app is not counted.
        assertEquals(3, apps.getAdapter().getCount()); // with this app
        View maps = row(position("Maps"));
        // Expected size is the apk length plus Maps' 100,000 media bytes; for example, a
        // 2,000,000-byte apk shows as 2,100,000 bytes, formatted.
        assertEquals(Formatter.formatFileSize(activity, InstalledApps.APK.length() + 100_000),
                ((TextView) maps.findViewById(R.id.textView3)).getText().toString());

        shadowOf(apps).performItemClick(position("Notes"));
        AlertDialog details = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(details.isShowing());
        // The dialog's positive button asks the system to uninstall, with a package: URI.
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_DELETE + " package:com.example.notes", startedPackage());
    }

    @Test
    public void leavesNothingBehindOnBackAndOpensOnceAgain() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.listView).isShown());
        // Both child lists are gone after Back, not just hidden.
        assertNull(activity.findViewById(R.id.listView2));
        assertNull(activity.findViewById(R.id.listViewBackup));

        activity.findViewById(R.id.amanager_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One AppFragment and one BackupFragment after reopening show that the first pair was
        // removed rather than left beside the new one.
        int appLists = 0;
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            appLists += fragment instanceof AppFragment || fragment instanceof BackupFragment ? 1 : 0;
        }
        assertEquals(2, appLists);
    }

    @Test
    public void uninstallsTheCheckedApps() {
        check("Notes");
        check("Maps");
        // R.id.button uninstalls every checked app, one delete intent each; their order is not
        // fixed, hence two prefix checks, then none left.
        activity.findViewById(R.id.button).performClick();
        assertTrue(startedPackage().startsWith(Intent.ACTION_DELETE + " package:com.example."));
        assertTrue(startedPackage().startsWith(Intent.ACTION_DELETE + " package:com.example."));
        assertNull(startedPackage());
    }

    @Test
    public void backsUpTheCheckedAppOnce() throws Exception {
        check("Maps");
        activity.findViewById(R.id.refresh).performClick();
        // The backup is the app's apk, copied byte for byte to backups/<package>.apk.
        File backup = new File(activity.getExternalFilesDir("backups"), "com.example.maps.apk");
        assertArrayEquals(Files.readAllBytes(InstalledApps.APK.toPath()), Files.readAllBytes(backup.toPath()));
        assertEquals("Succeeded:1 | Failed:0", ShadowToast.getTextOfLatestToast());
        // The backup list reloads after backing up.
        assertEquals(1, ((ListView) activity.findViewById(R.id.listViewBackup)).getAdapter().getCount());

        check("Maps");
        activity.findViewById(R.id.refresh).performClick();
        // A second backup of the same package does not overwrite the first.
        assertTrue(ShadowToast.showedToast("File Already Exists"));
        assertEquals("Succeeded:0 | Failed:1", ShadowToast.getTextOfLatestToast());

        // an app with no launcher of its own, beside one whose name starts with its name
        InstalledApps.install("com.example.notes.pro", "Notes Pro", 0);
        // Notes keeps its activity but loses its launcher filter; the failed backup shows that
        // Notes Pro's apk is not taken in its place.
        shadowOf(activity.getPackageManager()).clearIntentFilterForActivity(new ComponentName("com.example.notes", "com.example.notes.Main"));
        check("Notes");
        activity.findViewById(R.id.refresh).performClick();
        assertEquals("Succeeded:0 | Failed:1", ShadowToast.getTextOfLatestToast());
    }
}
