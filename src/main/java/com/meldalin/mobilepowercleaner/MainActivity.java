/*
 * Single-activity host: onCreate places the dashboard fragment once, switchFragment lays a chosen
 * screen over it in a back-stack transaction, and onDone or Back pops that transaction and has the
 * dashboard refresh. getpackageSize is a blocking helper that screens call from worker threads to
 * read a package's cache sizes through the package manager's hidden method.
 */
package com.meldalin.mobilepowercleaner;

import android.app.Fragment;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

/**
 * Shows the dashboard, and each screen that its buttons ask for over it, the dashboard hidden with
 * a back-stack entry until the screen is done.
 */
public class MainActivity extends AppCompatActivity {

    private MainFragment mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up by tag first because a recreated activity gets the old dashboard back from the
        // FragmentManager; adding another would stack two.
        mainFragment = (MainFragment) getFragmentManager().findFragmentByTag("main");
        if (mainFragment == null) {
            mainFragment = new MainFragment();
            getFragmentManager().beginTransaction().add(android.R.id.content, mainFragment, "main").commit();
        }
    }

    /**
     * 0 Memory Boost, 1 Junk Files, 2 App Manager (tagged "app", where AppFragment finds it),
     * 3 Backups.
     */
    public void switchFragment(int position) {
        Fragment fragment;
        // Any position other than 0, 1 or 2 opens Backups.
        switch (position) {
            case 0:
                fragment = new MemoryFragment();
                break;
            case 1:
                fragment = new JunkFragment();
                break;
            case 2:
                fragment = new AppManagerFragment();
                break;
            default:
                fragment = new BackupFragment();
        }
        // Hiding keeps the dashboard's view and state, and the back-stack entry lets one pop undo
        // both the hide and the add.
        getFragmentManager().beginTransaction().hide(mainFragment)
                .add(android.R.id.content, fragment, position == 2 ? "app" : null)
                .addToBackStack(null).commit();
    }

    /**
     * Back to the dashboard, with its figures refreshed at once.
     */
    public void onDone() {
        // popBackStack only queues the pop, so onBack runs before the screen is actually removed.
        getFragmentManager().popBackStack();
        mainFragment.onBack();
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            onDone();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns the package's cache size in [0] and its external cache size in [1]. Blocks until the
     * package manager's observer answers, so it is called off the main thread; both stay 0 when
     * the hidden getPackageSizeInfo can't be called.
     */
    public long[] getpackageSize(String packageName) {
        final long[] sizes = new long[2];
        final CountDownLatch answered = new CountDownLatch(1);
        try {
            Method getPackageSizeInfo = getPackageManager().getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            getPackageSizeInfo.invoke(getPackageManager(), packageName, new IPackageStatsObserver.Stub() {
                @Override
                public void onGetStatsCompleted(PackageStats pStats, boolean pSucceeded) {
                    sizes[0] = pStats.cacheSize;
                    sizes[1] = pStats.externalCacheSize;
                    answered.countDown();
                }
            });
            // The writes to sizes come before countDown, so after await this thread sees them; an
            // interrupt skips to the catch and returns whatever is set.
            answered.await();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sizes;
    }
}
