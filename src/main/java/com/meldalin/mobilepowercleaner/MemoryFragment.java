/*
 * Lists the running app processes on a background thread, keeps the user-installed ones other than
 * this app, then on the UI thread asks the system to kill each in the background and reports the
 * change in used memory. onViewCreated sets up the scanning view and starts GetProcesses.
 * doInBackground fills the shared processname list, and onPostExecute reads it, updates the icon
 * and text, shows a toast and calls MainActivity.onDone two seconds later. onDestroy cancels the
 * task.
 */
package com.meldalin.mobilepowercleaner;

import android.app.Activity;
import android.app.ActivityManager;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaredrummler.android.processes.AndroidProcesses;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MemoryFragment extends Fragment {

    ProgressBar progressBar;
    ImageView icon;

    /**
     * Filled in doInBackground and then pruned in place through its iterator, so afterwards it
     * holds only the kept processes.
     */
    List<ActivityManager.RunningAppProcessInfo> runningAppProcesses;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask runs onPostExecute
     * after doInBackground returns, so the list is complete when read.
     */
    ArrayList<String> processname;
    ActivityManager activityManager;

    /**
     * Used memory in bytes (totalMem minus availMem), taken just before the kills so it can be
     * compared with the reading taken afterwards.
     */
    long size=0;

    /**
     * Created in onViewCreated and dereferenced in onDestroy, so onDestroy expects the view to
     * have been created first.
     */
    GetProcesses gp;
    TextView tv_progress;

    public MemoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing true interrupts the worker thread, which ends the three-second sleep early. A
        // cancelled task gets onCancelled instead of onPostExecute, so no kills or toast follow.
        gp.cancel(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View scanning_view = view.findViewById(R.id.scanning_view);
        scanning_view.setVisibility(View.VISIBLE);

        icon = (ImageView) view.findViewById(R.id.imageView3);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBarScan);

        tv_progress = (TextView) view.findViewById(R.id.tv_progress);

        icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_memory));
        icon.setColorFilter(Color.argb(255, 255, 255, 255));

        tv_progress.setText("Scanning...");

        activityManager = (ActivityManager) getActivity().getSystemService(Activity.ACTIVITY_SERVICE);

        gp = new GetProcesses();
        gp.execute();

    }

    public class GetProcesses extends AsyncTask<Void, Integer, String> {

        /**
         * Volatile because it can be written on the worker thread (the catch block) and read on
         * the UI thread; it gates the loop in onPostExecute.
         */
        private volatile boolean running = true;

        @Override
        protected void onPreExecute() {
            running = true;

            ((TextView) getActivity().findViewById(R.id.textViewEmpty)).setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            running = false;
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Cancellation is checked only here, before any work starts.
            if (!isCancelled()) {

                PackageManager pm = null;

                try {
                    // Any failure here cancels the task and returns, so onPostExecute is skipped
                    // and processname may stay unset.
                    runningAppProcesses = AndroidProcesses.getRunningAppProcessInfo(getActivity());
                    Log.e("runningAppProcesses", ":" + runningAppProcesses.size());
                    for (int i = 0; i < runningAppProcesses.size(); i++) {
                        Log.e("runningAppProcesses", ":" + runningAppProcesses.get(i).processName);
                    }

                    pm = getActivity().getPackageManager();
                    processname = new ArrayList<>();
                }catch (Exception e){
                    running = false;
                    cancel(true);
                    e.printStackTrace();
                    return null;
                }

                // Keep only non-system processes other than this app's own
                Iterator<ActivityManager.RunningAppProcessInfo> iterator = runningAppProcesses.iterator();
                ActivityManager.RunningAppProcessInfo processes;
                while (iterator.hasNext()) {
                    processes = iterator.next();
                    try {
                        // Process names that are not package names, such as a name with a ":"
                        // suffix, throw NameNotFoundException and are dropped silently: they are
                        // neither removed nor added.
                        ApplicationInfo applicationInfo = pm.getApplicationInfo(processes.processName, 0);
                        // The contains test also matches this app's own sub-process names, so none
                        // of them are killed.
                        if (isSystemPackage(applicationInfo) || processes.processName.contains(getActivity().getPackageName()))
                            iterator.remove();
                        else {
                            processname.add(processes.processName);
                            Log.i("processname", processes.processName);
                        }
                    } catch (PackageManager.NameNotFoundException e) {

                    }
                }

                try {
                    // Holds the worker thread for three seconds, so "Scanning..." stays visible
                    // before onPostExecute runs.
                    Thread.sleep(3000, 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            tv_progress.setText("Boosting...");
            Log.e("boosting","before while");

            // running is set to false at the end of the body, so the body runs at most once.
            while(running) {
                Log.e("boosting","in while");
                int cleared = 0;

                ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Activity.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo_start = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo_start);
                // For example, totalMem 4,000,000,000 and availMem 1,500,000,000 give size
                // 2,500,000,000.
                size = (memoryInfo_start.totalMem - memoryInfo_start.availMem);
                Log.e("processes", ":" + processname.size());
                for (int i = 0; i < processname.size(); i++) {

                    // Kills are requested by package name, and cleared counts requests made, not
                    // processes confirmed gone.
                    activityManager.killBackgroundProcesses(processname.get(i));
                    cleared++;
                    Log.e("cleared", "cleared a app" + cleared);
                }

                progressBar.setVisibility(View.GONE);
                tv_progress.setText("Complete");
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ok));
                RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                rl.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                icon.setLayoutParams(rl);
                icon.clearColorFilter();

                try {
                                /* Post a Runnable that updates the UI after a given amount of time. */
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            try {
                                ((MainActivity) getActivity()).onDone();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 2000);
                } catch (Exception e) {

                }

                ActivityManager.MemoryInfo memoryInfo_end = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo_end);
                long size2 = (memoryInfo_end.totalMem - memoryInfo_end.availMem);

                // If used memory rose by more than 100 bytes, 0 is reported. For example, size
                // 2,000,000 and size2 2,000,500 give -500, which shows 0; size2 1,700,000 gives
                // 300,000, which is formatted and shown.
                if (size - size2 < -100)
                    Toast.makeText(getActivity(), "Cleared apps: " + cleared + " Released Memory: " + Formatter.formatFileSize(getActivity(), 0), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getActivity(), "Cleared apps: " + cleared + " Released Memory: " + Formatter.formatFileSize(getActivity(), size - size2), Toast.LENGTH_LONG).show();

                running = false;
            }
        }
    }

    private boolean isSystemPackage(ApplicationInfo applicationInfo) {
        // Tests the FLAG_SYSTEM bit, so updated system apps also count as system packages.
        return ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

}
