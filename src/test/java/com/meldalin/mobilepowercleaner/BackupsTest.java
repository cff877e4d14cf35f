/*
 * Robolectric tests of the Backups screen: each test fills the app's backups folder with copies of
 * the build's apk, opens the screen from the dashboard, and checks the list, the install intent
 * and deletion.
 */
package com.meldalin.mobilepowercleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BackupsTest {

    private static MainActivity openBackups(String... apkNames) throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (String name : apkNames) {
            // Every copy is the same apk under a different name.
            FileUtils.copyFile(InstalledApps.APK, new File(activity.getExternalFilesDir("backups"), name));
        }
        // hclean_button opens Backups; idle runs the transaction so its views exist.
        activity.findViewById(R.id.hclean_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View row(ListView backups, int position) {
        return backups.getAdapter().getView(position, null, backups);
    }

    @Test
    public void saysSoWhenThereAreNoBackups() throws Exception {
        MainActivity activity = openBackups();
        // With nothing listed, the no-backups text shows and both action buttons are hidden.
        assertTrue(activity.findViewById(R.id.textViewNBackups).isShown());
        assertFalse(activity.findViewById(R.id.buttonBackup).isShown());
        assertFalse(activity.findViewById(R.id.refreshBackup).isShown());
    }

    @Test
    public void listsInstallsAndDeletesTheCheckedBackups() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir("backups");
        // A two-byte file that is not a real archive; the count of 2 below shows it is not listed.
        FileUtils.writeStringToFile(new File(folder, "partial.apk"), "PK", StandardCharsets.UTF_8);
        MainActivity activity = openBackups("a.apk", "b.apk");
        ListView backups = activity.findViewById(R.id.listViewBackup);
        assertFalse(activity.findViewById(R.id.textViewNBackups).isShown());
        assertEquals(2, backups.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // Labels come from inside each archive, the build's own app.
            assertEquals("Mobile Power Cleaner", ((TextView) row(backups, i).findViewById(R.id.textView)).getText().toString());
        }

        row(backups, 0).findViewById(R.id.checkBox1).performClick();
        activity.findViewById(R.id.buttonBackup).performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The installed file is read back from the intent's file URI.
        File first = new File(Uri.parse(install.getDataString()).getPath());
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // List order isn't fixed, so either copy may be row 0.
        assertTrue(first.getName().matches("[ab]\\.apk"));

        row(backups, 0).findViewById(R.id.checkBox1).performClick();
        // The assertions need row 0 to be that same file: it is deleted and one backup stays
        // listed.
        activity.findViewById(R.id.refreshBackup).performClick();
        assertFalse(first.exists());
        assertEquals(1, backups.getAdapter().getCount());
    }
}
