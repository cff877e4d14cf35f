// The start, the host's part: launches MainActivity under Robolectric with this machine's memory
// and disk, runs the main looper until the dashboard's figures are set and its animations have
// ended, and prints the texts on the screen. Run it with: mvn -q test -Dtest=Start
package com.meldalin.mobilepowercleaner.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldalin.mobilepowercleaner.ArcProgress;
import com.meldalin.mobilepowercleaner.MainActivity;
import com.meldalin.mobilepowercleaner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Device.useThisMachine();
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        ArcProgress storage = activity.findViewById(R.id.arc_progress2);
        Device.runUntil(() -> storage.getProgress() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ArcProgress) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((ArcProgress) view).getProgress() + "%");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
