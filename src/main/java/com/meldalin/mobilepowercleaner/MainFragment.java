/*
 * Dashboard screen that shows free and total RAM and internal storage as animated text and two arc
 * gauges, and routes four buttons to other screens. Each UpdateUsage task reads memory info in the
 * background, then reads storage figures and runs the animations on the main thread. A Timer
 * refreshes the figures every 5 seconds. The timer is started in onViewCreated or onResume,
 * whichever runs first while timerRunning is false, and it is cancelled in onPause. onViewCreated
 * also wires the buttons to MainActivity.switchFragment and slides the list and buttons into place
 * with a bounce.
 */
package com.meldalin.mobilepowercleaner;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class MainFragment extends Fragment {

    /**
     * Guards against starting a second Timer. onViewCreated sets it before onResume runs, so
     * onResume only builds a new Timer after a pause.
     */
    boolean timerRunning = false;
    /**
     * Replaced rather than reused on resume, because a cancelled java.util.Timer cannot schedule
     * new tasks.
     */
    Timer timer;





    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        return view;
    }





    @Override
    public void onPause() {
        // cancel stops further runs and purge drops the cancelled tasks. Clearing timerRunning
        // lets the next onResume create a fresh Timer.
        timer.cancel();
        timer.purge();
        timerRunning = false;
        super.onPause();

    }

    @Override
    public void onResume() {
        if (!timerRunning) {
            timer = new Timer();
            // First refresh after 5 seconds, then every 5 seconds. Each tick starts a new
            // UpdateUsage task from the timer's own thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    new UpdateUsage().execute();
                }
            }, 5000, 5000);
            timerRunning = true;

        }

        super.onResume();
    }

    /**
     * Refreshes the figures once, outside the 5-second timer.
     */
    public void onBack() {
        new UpdateUsage().execute();

    }
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button mboost_button = (Button) getActivity().findViewById(R.id.mboost_button);
        Button jclean_button = (Button) getActivity().findViewById(R.id.jclean_button);
        Button hclean_button = (Button) getActivity().findViewById(R.id.hclean_button);
        Button amanager_button = (Button) getActivity().findViewById(R.id.amanager_button);

        // The indices passed to switchFragment do not follow button order: hclean maps to 3 and
        // amanager to 2.
        mboost_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).switchFragment(0);
            }
        });


        jclean_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).switchFragment(1);
            }
        });

        hclean_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               ((MainActivity) getActivity()).switchFragment(3);
            }
        });

        amanager_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).switchFragment(2);
            }
        });
        // Fills the figures right away instead of waiting 5 seconds for the first timer tick.
        new UpdateUsage().execute();
        View listView = getActivity().findViewById(R.id.listView);
        // Offsets are given in dp and scaled by screen density, so 300 becomes 900 px on a
        // density-3.0 screen.
        float density = getResources().getDisplayMetrics().density;

        BounceInterpolator bounceInterpolator = new BounceInterpolator();

        listView.setTranslationY(density * 300);

        listView.animate().translationY(0).setInterpolator(bounceInterpolator).setDuration(1000).setStartDelay(500);



        // Each button starts 200 dp lower and bounces up over one second. Start delays of 1000,
        // 2000, 3000 and 4000 ms make them arrive one after another.
        mboost_button.setTranslationY(density * 200);

        mboost_button.animate().translationY(0).setInterpolator(bounceInterpolator).setDuration(1000).setStartDelay(1000);

        jclean_button.setTranslationY(density * 200);

        jclean_button.animate().translationY(0).setInterpolator(bounceInterpolator).setDuration(1000).setStartDelay(2000);

        hclean_button.setTranslationY(density * 200);

        hclean_button.animate().translationY(0).setInterpolator(bounceInterpolator).setDuration(1000).setStartDelay(3000);

        amanager_button.setTranslationY(density * 200);

        amanager_button.animate().translationY(0).setInterpolator(bounceInterpolator).setDuration(1000).setStartDelay(4000);




        // Starts the refresh timer here because onViewCreated runs before onResume. That onResume
        // then sees timerRunning and does not start a second one.
        if (!timerRunning) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    new UpdateUsage().execute();
                }
            }, 5000, 5000);
            timerRunning = true;
        }

    }
    /**
     * Reads current memory and storage figures and animates them into the dashboard views found in
     * the activity layout.
     */
    public class UpdateUsage extends AsyncTask<String, Integer, ActivityManager.MemoryInfo> {


        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ActivityManager.MemoryInfo doInBackground(String... result) {
            // Only the memory query runs off the main thread. Storage figures are read in
            // onPostExecute. Neither runs once the fragment has left its activity.
            if (getActivity() == null) {
                return null;
            }
            // ACTIVITY_SERVICE is a static constant reached through a Context instance, and the
            // lookup is the usual ActivityManager system service.
            ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(getActivity().getApplicationContext().ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            return memoryInfo;
        }

        @Override
        protected void onPostExecute(final ActivityManager.MemoryInfo result) {
            // The task may finish after the fragment has left its activity. In that case no views
            // can be found, so nothing is updated.
            if (getActivity() == null) {
                return;
            }

            final TextView free_memory = (TextView) getActivity().findViewById(R.id.free_memory);
            TextView total_memory = (TextView) getActivity().findViewById(R.id.total_memory);
            TextView free_storage = (TextView) getActivity().findViewById(R.id.free_storage);
            TextView total_storage = (TextView) getActivity().findViewById(R.id.total_storage);

            final ArcProgress arc_memory_progress = (ArcProgress) getActivity().findViewById(R.id.arc_progress);
            final ArcProgress arc_storage_progress = (ArcProgress) getActivity().findViewById(R.id.arc_progress2);



            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            // Block counts and block size are cast to long before multiplying. For example,
            // 4096-byte blocks times 8,000,000 blocks is about 32.8e9, far past the int range.
            long availableSpace = (long) stat.getAvailableBlocks() *
                    (long) stat.getBlockSize();
            long totalSpace = (long) stat.getBlockCount() * (long) stat.getBlockSize();

            // Megabyte values are used only for the storage percentage. They truncate, so 1.9 MB
            // becomes 1.
            int availableSpaceI = (int) (availableSpace / (1024 * 1024));
            int totalSpaceI = (int) (totalSpace / (1024 * 1024));






            // Used for the numbers shown during the count-up, with at most three decimals and no
            // unit.
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(3);

            try{

                //Memory avaliable
                final String freeMemory = Formatter.formatFileSize(getActivity(), result.availMem);
                free_memory.setText("Free: " + freeMemory);
                // A decimal comma becomes a dot, then only digits and dots are kept from the
                // formatted size, so "1.50 GB" and "1,50 GB" animate from 0 to 1.5.
                // onAnimationEnd then restores the full string with its unit.
                ValueAnimator animator = ValueAnimator.ofFloat(0, Float.valueOf(freeMemory.replace(',', '.').replaceAll("[^\\d.]", "")));
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float animatedValue = (Float) valueAnimator.getAnimatedValue();
                        free_memory.setText("Free: " + df.format(animatedValue));
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        free_memory.setText("Free: " + freeMemory);
                    }
                });
                animator.setDuration(1000);
                animator.start();


                //Total Memory
                total_memory.setText("Total: " + Formatter.formatFileSize(getActivity(), result.totalMem));
                final String totalMemory = Formatter.formatFileSize(getActivity(), result.totalMem);
                total_memory.setText("Total: " + totalMemory);
                // Same count-up as free memory: digits and dots are pulled from the formatted
                // total, and the full string is put back when the animation ends.
                ValueAnimator animator2 = ValueAnimator.ofFloat(0, Float.valueOf(totalMemory.replace(',', '.').replaceAll("[^\\d.]", "")));
                animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float animatedValue = (Float) valueAnimator.getAnimatedValue();
                        total_memory.setText("Total: " + df.format(animatedValue));
                    }
                });
                animator2.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        total_memory.setText("Total: " + totalMemory);
                    }
                });
                animator2.setDuration(1000);
                animator2.start();

                //Free Storage
                free_storage.setText("Free: " + Formatter.formatFileSize(getActivity(), availableSpace));
                final String freeStorage = Formatter.formatFileSize(getActivity(), availableSpace);
                free_storage.setText("Free: " + freeStorage);
                // Same count-up for free storage, starting from the formatted availableSpace.
                ValueAnimator storageAnimator = ValueAnimator.ofFloat(0, Float.valueOf(freeStorage.replace(',', '.').replaceAll("[^\\d.]", "")));
                storageAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float animatedValue = (Float) valueAnimator.getAnimatedValue();
                        free_storage.setText("Free: " + df.format(animatedValue));
                    }
                });
                storageAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        free_storage.setText("Free: " + freeStorage);
                    }
                });
                storageAnimator.setDuration(1000);
                storageAnimator.start();

                //Total Storage
                total_storage.setText("Total: " + Formatter.formatFileSize(getActivity(), totalSpace));
                final String totalStorage = Formatter.formatFileSize(getActivity(), totalSpace);
                total_storage.setText("Total: " + totalStorage);
                // Same count-up for total storage, starting from the formatted totalSpace.
                ValueAnimator storageAnimator2 = ValueAnimator.ofFloat(0, Float.valueOf(totalStorage.replace(',', '.').replaceAll("[^\\d.]", "")));
                storageAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float animatedValue = (Float) valueAnimator.getAnimatedValue();
                        total_storage.setText("Total: " + df.format(animatedValue));
                    }
                });
                storageAnimator2.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        total_storage.setText("Total: " + totalStorage);
                    }
                });
                storageAnimator2.setDuration(1000);
                storageAnimator2.start();



                // calculate used percentage for ram and storage
                Long percent = (result.availMem * 100) / result.totalMem;
                int percentST = (availableSpaceI * 100) / totalSpaceI;



                // The free share is truncated to a whole percent, and the arc shows the used
                // share. For example, 1.5 GB free of 4 GB gives 37, so the arc animates from 0 to
                // 63.
                ValueAnimator arcMemoryAnimator = ValueAnimator.ofInt(0, 100 - percent.intValue());
                arcMemoryAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int animatedValue = (Integer) valueAnimator.getAnimatedValue();
                        arc_memory_progress.setProgress(animatedValue);
                    }
                });
                arcMemoryAnimator.setDuration(1000);
                arcMemoryAnimator.start();

                // The storage share uses the megabyte integers. For example, 10240 MB free of
                // 32768 MB gives 31, so the arc rises to 69.
                ValueAnimator arcStorageAnimator = ValueAnimator.ofInt(0, 100 - percentST);
                arcStorageAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int animatedValue = (Integer) valueAnimator.getAnimatedValue();
                        arc_storage_progress.setProgress(animatedValue);
                    }
                });
                arcStorageAnimator.setDuration(1000);
                arcStorageAnimator.start();


            } catch (Exception e) {
                // Catches any failure in the block above, such as a formatted size that does not
                // parse as a float or a zero total in either division. Animations started before
                // the failure keep running.
                e.printStackTrace();

            }

        }
    }


}
