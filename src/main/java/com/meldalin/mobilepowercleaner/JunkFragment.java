/*
 * Scans installed apps for cache folders worth clearing, deletes them and reports how much space
 * was freed. onViewCreated starts a GetCache task. Its background step sorts the installed
 * packages into junkList, reporting progress as it goes. onPostExecute then calls
 * freeStorageAndNotify by reflection, deletes each remaining app's external cache folder and shows
 * a toast. After two seconds the hosting MainActivity's onDone is called. The task and the
 * fragment share junkList, packagesExternal, total and the progress views, so the task relies on
 * those fields being set up before it runs.
 */
package com.meldalin.mobilepowercleaner;

import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class JunkFragment extends Fragment {
    /**
     * The running scan task, created in onViewCreated and cancelled in onDestroy.
     */
    GetCache gc;
    ImageView icon;
    int length;
    /**
     * Installed applications read by the scan, trimmed in place to the packages that were not
     * filtered out.
     */
    List<ApplicationInfo> packagesExternal;
    ProgressBar progressBar;
    TextView tv_progress;
    /**
     * Package count before filtering, used as the denominator of the progress percentage.
     */
    int total;
    /**
     * Apps whose cache passed the size check; the delete pass removes each entry it clears.
     */
    List<Junk> junkList = new ArrayList();
    /**
     * Set in onDestroy; the background scan skips all work if it is already true when the scan
     * starts.
     */
    Boolean isCancelled = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list, container, false);
        MyApplication application = (MyApplication) getActivity().getApplicationContext();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        return view;
    }

    /**
     * doInBackground reads the fragment's isCancelled only once, before the scan starts, so a scan
     * already under way keeps running. cancel(true) is what stops onPostExecute from running after
     * this point.
     */
    public void onDestroy() {
        super.onDestroy();
        this.isCancelled = true;
        this.gc.cancel(true);
    }


    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View scanning_view = view.findViewById(R.id.scanning_view);
        scanning_view.setVisibility(View.VISIBLE);
        this.icon = (ImageView) view.findViewById(R.id.imageView3);
        this.tv_progress = (TextView) view.findViewById(R.id.tv_progress);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progressBarScan);
        this.icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_junk));
        this.icon.setColorFilter(Color.argb(255, 255, 255, 255));
        this.tv_progress.setText("Scanning...");
        this.gc = new GetCache();
        this.gc.execute();
    }

    /**
     * Tests the FLAG_SYSTEM bit, so any app installed on the system image counts, including
     * updated ones that also carry other flags.
     */
    private boolean isSystemPackage(ApplicationInfo applicationInfo) {
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Runs the scan off the main thread, then the deletion and the completion screen on it, all in
     * one pass per execute call.
     */
    private class GetCache extends AsyncTask<Void, Integer, String> {
        private GetCache() {
        }

        @Override
        protected void onPreExecute() {
            // The two buttons belong to the activity layout, not this fragment's view, so they are
            // looked up through getActivity.
            Button clearCache = (Button) getActivity().findViewById(R.id.button);
            Button clearCacheEx = (Button) getActivity().findViewById(R.id.refresh);
            clearCache.setVisibility(View.GONE);
            clearCacheEx.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... params) {
            if (!JunkFragment.this.isCancelled) {
                Log.d("Doing", "OnBAckground");
                PackageManager pm = getActivity().getPackageManager();
                // The list is kept on the fragment, and the loop below removes entries from it
                // while it runs.
                JunkFragment.this.packagesExternal = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                JunkFragment.this.total = JunkFragment.this.packagesExternal.size();
                int posEx = 0;
                Iterator<ApplicationInfo> iterator = JunkFragment.this.packagesExternal.iterator();
                while (iterator.hasNext()) {
                    // Published before the entry is handled, so the value is the number of
                    // packages already processed: 0 for the first, total minus 1 for the last.
                    publishProgress(posEx);
                    ApplicationInfo apps = iterator.next();
                    Log.d("Doing", "Getting External");
                    // Skips system apps and any package whose name contains this app's own name,
                    // so neither is measured or deleted.
                    if (JunkFragment.this.isSystemPackage(apps) || apps.packageName.contains(getActivity().getPackageName())) {
                        iterator.remove();
                        Log.d("Doing", "iterator");
                    } else {
                        Log.d("Doing", "else");
                        // Element 1 of the array from MainActivity.getpackageSize is taken as the
                        // package's cache size.
                        long cacheSize = ((MainActivity) getActivity()).getpackageSize(apps.packageName)[1];
                        // Apps under 9000 are removed from packagesExternal as well as left out of
                        // junkList, so only apps at 9000 or above reach the delete pass.
                        if (cacheSize < 9000) {
                            iterator.remove();
                        } else {
                            JunkFragment.this.junkList.add(new Junk(cacheSize, "", apps.packageName, null, false));
                        }
                    }
                    posEx++;
                }
                Log.d("Doing", "Should End");
            }
            return "You are at PostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // A value of 0 leaves the plain "Scanning..." text. Otherwise, with 50 done of 200,
            // (50*100)/200 gives "Scanning... 25%". Integer division rounds down.
            if (values[0] != 0) {
                JunkFragment.this.tv_progress.setText("Scanning... " + ((values[0] * 100) / JunkFragment.this.total) + "%");
            }
        }

        @Override
        protected void onPostExecute(String result) {
            JunkFragment.this.tv_progress.setText("Deleting...");
            // The loop runs its body at most once: cancelled starts as isCancelled(), and the
            // update step sets it to true.
            for (Boolean cancelled = isCancelled(); !cancelled; cancelled = true) {
                Log.d("Doing", "ONPOst");
                long external_cleared = 0;
                long sizeIn = 0;
                PackageManager pm = getActivity().getPackageManager();
                int i = 0;
                // Adds up the sizes of entries flagged internal, so they can be reported in the
                // final toast.
                while (i < JunkFragment.this.junkList.size()) {
                    if (JunkFragment.this.junkList.get(i).getIsInternal()) {
                        sizeIn += JunkFragment.this.junkList.get(i).getCachesize();
                    }
                    i++;
                }
                JunkFragment.this.length = JunkFragment.this.packagesExternal.size();
                try {
                    Log.d("Doing", "Try internal");
                    // freeStorageAndNotify is found by name among PackageManager's declared
                    // methods. The first match is invoked and the loop breaks. Any failure lands
                    // in the empty catch, which also leaves internal entries in junkList.
                    Method[] methods = pm.getClass().getDeclaredMethods();
                    for (Method m : methods) {
                        if (m.getName().equals("freeStorageAndNotify")) {
                            Long desiredFreeStorage = Long.MAX_VALUE;
                            m.invoke(pm, desiredFreeStorage, null);
                            // Removing at i and then stepping i back keeps the following element
                            // from being skipped when the list shifts left.
                            i = 0;
                            while (i < JunkFragment.this.junkList.size()) {
                                if (JunkFragment.this.junkList.get(i).getIsInternal()) {
                                    JunkFragment.this.junkList.remove(i);
                                    i--;
                                }
                                i++;
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                }
                try {
                    Log.d("Doing", "try external");
                    boolean failed = false;
                    Log.e("Doing size", "" + JunkFragment.this.junkList.size());
                    for (i = 0; i < JunkFragment.this.junkList.size(); i++) {
                        Log.e("Doing package", JunkFragment.this.junkList.get(i).getPackageName());
                        // The target path is built from this app's own external cache path, with
                        // its package name swapped for the target's. For example,
                        // .../Android/data/com.meldalin.mobilepowercleaner/cache becomes
                        // .../Android/data/<pkg>/cache.
                        File file = new File(getActivity().getExternalCacheDir().getAbsolutePath().replace("com.meldalin.mobilepowercleaner", JunkFragment.this.junkList.get(i).getPackageName()));
                        try {
                            // The size is measured before deletion and only added to
                            // external_cleared once deleteDirectory returns. A folder that throws
                            // counts nothing, stays in junkList and sets failed.
                            long tempSize = FileUtils.sizeOfDirectory(file) + external_cleared;
                            FileUtils.deleteDirectory(file);
                            failed = false;
                            // After removal the next entry shifts into slot i, and the i-- makes
                            // the loop's i++ land on it again.
                            JunkFragment.this.junkList.remove(i);
                            i--;
                            external_cleared = tempSize;
                        } catch (IOException e) {
                            failed = true;
                            e.printStackTrace();
                        } catch (Exception e) {
                            failed = true;
                            e.printStackTrace();
                        }
                    }
                    if (failed) {
                        Toast.makeText(getActivity(), "Failed", Toast.LENGTH_SHORT).show();
                    } else {
                        // The reported total is the sum of the measured external folders plus the
                        // internal sizes added up before the reflective call.
                        Toast.makeText(getActivity(), "Released space: " + Formatter.formatFileSize(getActivity(), external_cleared + sizeIn), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }
            // This completion display runs whether or not the deletion block above executed or
            // threw.
            JunkFragment.this.progressBar.setVisibility(View.GONE);
            JunkFragment.this.tv_progress.setText("Complete");
            JunkFragment.this.icon.setImageDrawable(getResources().getDrawable(R.drawable.ok));
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rl.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            JunkFragment.this.icon.setLayoutParams(rl);
            JunkFragment.this.icon.clearColorFilter();
            // The 2000 ms delay keeps the "Complete" screen visible before MainActivity.onDone. If
            // the fragment has been detached by then, the failing call is swallowed by the catch.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        ((MainActivity) getActivity()).onDone();
                    } catch (Exception e) {
                    }
                }
            }, 2000);
        }
    }
}
