/*
 * Lists the APK files in the app's external "backups" folder with each archive's label, icon and
 * size, and installs or deletes the ticked ones. onViewCreated looks up the views. loadApks runs
 * on every onResume and through ReloadBackups, and each run rebuilds the Apk list, a new
 * ApkAdapter, and both button handlers. Both callers swallow any exception from loadApks, so a
 * load that stops early can leave the earlier list on screen.
 */
package com.meldalin.mobilepowercleaner;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * This fragment lists the backed-up apks.
 * The fragment contains code to delete or install a backuped apk.
 */
public class BackupFragment extends Fragment
{
    private Button delete;
    private Button install;
    private ListView lv;
    private long packageSize;

    private ArrayList<Apk> apks=new ArrayList<Apk>();//Contains info about each backup

    public BackupFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view=inflater.inflate(R.layout.list2,container, false);
        return view;
    }

    //Reloads the list of backups
    public void ReloadBackups()
    {
        try
        {
            loadApks();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        lv=(ListView) getActivity().findViewById(R.id.listViewBackup);
        delete = (Button) getActivity().findViewById(R.id.refreshBackup);
        install= (Button) getActivity().findViewById(R.id.buttonBackup);
        install.setText("Install");
        delete.setText("Delete");
    }

    private static String getFileExt(String fileName)//Find the file extension
    {
        // Returns the text after the last dot, for example "com.x.apk" gives "apk". With no dot,
        // lastIndexOf gives -1, so the whole name comes back.
        return fileName.substring(fileName.lastIndexOf(".")+1, fileName.length());
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            loadApks();
        }
        catch (Exception e)
        {
        }

    }

    public void loadApks()
    {
        File directory=new File(getActivity().getExternalFilesDir("backups").getPath());
        // listFiles gives null when the directory cannot be listed. The loop then throws on
        // files.length, and the caller's catch swallows it.
        final File files[] = directory.listFiles();

        apks=new ArrayList<Apk>();
        for (int i = 0; i < files.length; i++)
        {
            // contains matches any extension holding "apk", not just exactly "apk". The archive
            // check below still drops files that are not packages.
            boolean apk=getFileExt(files[i].getName()).contains("apk");

            if(apk)
            {
                String APKFilePath = files[i].getAbsolutePath();
                Drawable APKicon;
                String AppName;
                PackageManager pm = getActivity().getPackageManager();
                PackageInfo pi = pm.getPackageArchiveInfo(APKFilePath, 0);
                // A damaged or partial archive gives no info and is left out of the list.
                if (pi == null)
                {
                    continue;
                }
                // Pointing both source paths at the archive lets loadIcon and loadLabel read
                // resources from a file that is not installed.
                pi.applicationInfo.sourceDir = APKFilePath;
                pi.applicationInfo.publicSourceDir =  APKFilePath;
                APKicon = pi.applicationInfo.loadIcon(pm);

                AppName = (String) pi.applicationInfo.loadLabel(pm);
                // The stored size is the file's length in bytes.
                apks.add(new Apk(AppName,files[i],APKicon,files[i].length()));
                Log.d("APK",getFileExt(files[i].getName()));
            }

        }

        // The empty array gives the adapter one row per Apk, matching the apks list by position.
        final ApkAdapter aa = new ApkAdapter(getActivity(),apks,new String[apks.size()]);
        lv.setAdapter(aa);

        TextView tv=(TextView) getActivity().findViewById(R.id.textViewNBackups);
        //Decide if to show just the text or a list with the files
        if(apks.size()==0)
        {
            install.setVisibility(View.GONE);
            delete.setVisibility(View.GONE);
            tv.setVisibility(View.VISIBLE);
        }
        else
        {
            install.setVisibility(View.VISIBLE);
            delete.setVisibility(View.VISIBLE);
            tv.setVisibility(View.GONE);
        }

        // setOnClickListener replaces the handler from the previous load, so only the current
        // adapter's ticks are read.
        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            for (int i = 0; i < apks.size(); i++)
            {
                if (aa.mChecked[i])
                {
                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    // Starts one installer screen per ticked file, passing a file URI with the
                    // package-archive MIME type.
                    intent.setDataAndType(Uri.parse("file:///"+apks.get(i).getFile().getAbsolutePath()), "application/vnd.android.package-archive");
                    startActivity(intent);
                }
            }
                loadApks();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            for (int i = 0; i < apks.size(); i++)
            {
                if (aa.mChecked[i])
                {
                    // The boolean that delete returns is ignored; the reload that follows shows
                    // whatever files remain.
                    apks.get(i).getFile().delete();
                }
            }
                loadApks();
            }
        });

    }

}
