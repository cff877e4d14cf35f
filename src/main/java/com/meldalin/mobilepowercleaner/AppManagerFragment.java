/*
 * Hosts the app list above the backup list: once the view exists, both are added into its two
 * containers, and they are removed as the view goes, so each visit holds exactly one pair.
 */
package com.meldalin.mobilepowercleaner;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * App Manager: the installed apps above the backups. Both are added to the FragmentManager that
 * holds this fragment, where AppFragment finds it by its tag, and leave with it.
 */
public class AppManagerFragment extends Fragment {

    private final AppFragment apps = new AppFragment();
    private final BackupFragment backups = new BackupFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.app_manager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getFragmentManager().beginTransaction().add(R.id.apps, apps).add(R.id.backups, backups).commit();
    }

    @Override
    public void onDestroyView() {
        // commitAllowingStateLoss because the view can be torn down after state is saved, when a
        // plain commit throws; without this removal, reopening would stack a second pair.
        getFragmentManager().beginTransaction().remove(apps).remove(backups).commitAllowingStateLoss();
        super.onDestroyView();
    }

    public void ReloadBackups() {
        backups.ReloadBackups();
    }
}
