/*
 * Shows four settings rows. The first three open ContainerActivity screens through FLAGS, and the
 * last one logs out locally and closes the host activity. The host must be a DefaultActivity,
 * because the title is set through a cast.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.activities.helper.ActivityHelper;

/**
 * Settings: change password, color theme, back up the account, log out.
 */
public class SettingFragment extends Fragment {
    /**
     * Indexed by row position, so its order must match the first three labels. A label added
     * before logout needs a flag here too, or tapping it would log out.
     */
    private static final int[] FLAGS = {ContainerActivity.FRAGMENT_UPDATE_PASSWORD, ContainerActivity.FRAGMENT_COLOR_THEMES, ContainerActivity.FRAGMENT_BACK_UP_ACCOUNT};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((DefaultActivity) getActivity()).setActionBarTitle(getString(R.string.setting));
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new String[]{
                getString(R.string.change_password), getString(R.string.color_theme), getString(R.string.back_up_account), getString(R.string.logout)}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every position from FLAGS.length on, which is 3 here, is treated as logout.
                if (position < FLAGS.length) {
                    ContainerActivity.go(getActivity(), FLAGS[position]);
                } else {
                    ActivityHelper.logoutLocal(getActivity());
                    getActivity().finish();
                }
            }
        });
        return listView;
    }
}
