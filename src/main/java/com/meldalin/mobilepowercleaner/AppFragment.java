/*
 * Lists the user-installed apps with their storage sizes. The user can start an uninstall, open an
 * app's settings page, or copy ticked apps' APK files into the app's external "backups" folder.
 * onViewCreated calls loadApps, which drops system packages, measures each remaining package
 * through getpackageSize, binds an AppAdapter, and wires the item-click, uninstall and backup
 * handlers. Those handlers read the adapter's mChecked array and then call loadApps again, which
 * builds a new adapter with every box cleared. A successful backup also asks the fragment tagged
 * "app" to refresh its backup list.
 */
package com.meldalin.mobilepowercleaner;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Fragment that lists the installed user apps and lets them be uninstalled or backed up.
 */
public class AppFragment extends Fragment
{
    private ListView lv;
    /**
     * Written by the stats observer callback and read by the waiting loop on the calling thread.
     * Being volatile lets the loop see the callback's write.
     */
    private volatile long packageSize;

    public AppFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.list, container, false);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        loadApps();
    }

    public long getpackageSize(String package_name)
    {
        // The loop below treats this value as "no result yet" and spins until the callback
        // replaces it.
        packageSize=-7331;
        boolean invoked=false;
        final PackageManager pm = getActivity().getPackageManager();
        try
        {
            // getPackageSizeInfo is found by reflection, taking a package name and an
            // IPackageStatsObserver. If the lookup fails, one of the catches below runs and the
            // method returns 0.
            Method getPackageSizeInfo =pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);


            class cachePackState extends IPackageStatsObserver.Stub
            {
                @Override
                public void onGetStatsCompleted(PackageStats pStats, boolean pSucceeded) throws RemoteException {

                    // Adds together every code, data, cache, media and OBB size, internal and
                    // external, to give one total byte count for the package.
                    packageSize = pStats.externalCacheSize + pStats.cacheSize + pStats.dataSize + pStats.externalDataSize + pStats.codeSize + pStats.externalCodeSize
                            + pStats.externalMediaSize + pStats.externalObbSize;

                    Log.e("Package Size",""+packageSize);

                }
            }

            // If any reflection step throws, invoked stays false and 0 is returned at once without
            // waiting.
            getPackageSizeInfo.invoke(pm,package_name, new cachePackState());
            // invoked becomes true only when invoke returns without throwing, so the loop waits
            // only when a callback is expected.
            invoked=true;


        }
        catch (SecurityException e)
        {
        }
        catch (NoSuchMethodException e)
        {
        }
        catch (IllegalArgumentException e)
        {
        }
        catch (IllegalAccessException e)
        {
        }
        catch (InvocationTargetException e)
        {
        }
        Log.e("Package Size Return",""+packageSize);
        // Wait for the observer callback to report the size
        while(invoked && packageSize==-7331);
        return invoked ? packageSize : 0;
    }

    private boolean isSystemPackage(ApplicationInfo applicationInfo)
    {
        // A nonzero AND means the FLAG_SYSTEM bit is set, so the app counts as a system package
        // and is removed from the list.
        return ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * Looks only among apps with a launcher activity, for the one with this package name, and
     * throws FileNotFoundException when none has it.
     */
    private File getAPK(String package_name) throws FileNotFoundException
    {
        File file = null;
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Only apps with a launcher activity are matched here. An app with several launcher
        // activities matches more than once, but each match gives the same APK path.
        List<ResolveInfo> pkgAppsList = getActivity().getPackageManager().queryIntentActivities( mainIntent, 0);

        for (ResolveInfo info : pkgAppsList)
        {
            if(info.activityInfo.applicationInfo.packageName.equals(package_name))
            {
                // publicSourceDir is the path of the installed APK, which is the file the backup
                // copies.
                file = new File(info.activityInfo.applicationInfo.publicSourceDir);
            }
        }

        if (file == null)
        {
            throw new FileNotFoundException(package_name);
        }
        return file;
    }

    private void loadApps()
    {
        final PackageManager pm = getActivity().getPackageManager();
        // This list is filtered in place and then shared by the adapter and every listener, so a
        // row position is also an index into it.
        final List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        final List<Long> appSize=new ArrayList<Long>();

        lv = (ListView) getActivity().findViewById(R.id.listView2);
        final Button uninstall = (Button) getActivity().findViewById(R.id.button);
        final Button backup = (Button) getActivity().findViewById(R.id.refresh);
        uninstall.setText("Uninstall");
        backup.setText("Backup");

        Iterator<ApplicationInfo> iterator= packages.iterator();

        while(iterator.hasNext())
        {
            ApplicationInfo apps=iterator.next();

            if(isSystemPackage(apps))
            {
                // Removing through the iterator, not the list, keeps the iteration valid while
                // elements are dropped.
                iterator.remove();
            }

        }

        for(int i=0;i<packages.size();i++)
        {
            // Each call waits for that package's size before returning, so appSize ends up in step
            // with packages, index for index.
            appSize.add(getpackageSize(packages.get(i).packageName));
        }

        // The array holds only nulls; it just gives the adapter its row count, because AppAdapter
        // draws each label itself.
        final AppAdapter aa = new AppAdapter(getActivity(),packages,new String[packages.size()],appSize);
        lv.setAdapter(aa);

        // Listener for a specific item
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, final int position, long arg3)
            {
                String AppName;
                try {
                    CharSequence c = pm.getApplicationLabel(pm.getApplicationInfo(packages.get(position).packageName, PackageManager.GET_META_DATA));
                    AppName = c.toString();
                }
                catch(Exception e)
                {
                    AppName = "Name Not Found";
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("App Details");
                builder.setMessage(AppName + "\n" + packages.get(position).processName);
                builder.setPositiveButton("Uninstall", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                        // The "package:" URI names the app for the system uninstall screen.
                        Uri packageURI = Uri.parse("package:"+packages.get(position).packageName);
                        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                        startActivity(uninstallIntent);
                    }

                });
                builder.setNegativeButton("App Info", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Uri packageURI = Uri.parse("package:"+packages.get(position).packageName);
                        // Opens the system details settings page for that package.
                        Intent uninstallIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                        startActivity(uninstallIntent);
                    }
                });
                builder.setNeutralButton("Close",null);// Do nothing on close
                builder.show();


            }
        });

        uninstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                // Each ticked row starts its own uninstall request, each with its own system
                // confirmation.
                for (int i = 0; i < packages.size(); i++)
                {
                    if (aa.mChecked[i])
                    {
                        Uri packageURI = Uri.parse("package:" + packages.get(i).packageName);
                        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                        startActivity(uninstallIntent);
                    }
                }
                    loadApps();//Reload the checklist after the uninstall requests
                }
        });

            backup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int backuped=0,failed=0;
                    for (int i = 0; i < packages.size(); i++)
                    {
                        if (aa.mChecked[i])
                        {
                            try
                            {
                                // The backup is named after the package, with ".apk" added, inside
                                // the app-specific external "backups" directory.
                                File destination=new File(getActivity().getExternalFilesDir("backups"),packages.get(i).packageName+".apk");
                                // An existing backup is not overwritten and is counted as a
                                // failure.
                                if(destination.exists())
                                {
                                    Toast.makeText(getActivity(),"File Already Exists",Toast.LENGTH_SHORT).show();
                                    failed+=1;
                                }
                                else
                                {
                                    // getAPK throws FileNotFoundException, a kind of IOException,
                                    // for apps with no launcher activity. The catch below counts
                                    // it as failed.
                                    FileUtils.copyFile(getAPK(packages.get(i).packageName),destination);

                                    // Looks up the fragment tagged "app", casts it to
                                    // AppManagerFragment and has it reload backups after each
                                    // successful copy.
                                    AppManagerFragment amf=(AppManagerFragment)getFragmentManager().findFragmentByTag("app");
                                    amf.ReloadBackups();

                                    backuped+=1;
                                }

                            }
                            catch (IOException e)
                            {
                                failed+=1;
                            }
                        }
                    }
                    loadApps();
                    // Example: with three rows ticked and one backup already present, the toast
                    // reads "Succeeded:2 | Failed:1".
                    Toast.makeText(getActivity(),"Succeeded:"+backuped+" | Failed:"+failed,Toast.LENGTH_LONG).show();
                }
            });
    }

}
