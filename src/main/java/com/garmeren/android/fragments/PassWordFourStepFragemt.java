/*
 * Only inflates the fragemt_passwordfourstep layout and returns it, holding no state beyond the
 * inflated view. newInstance builds it with no arguments bundle, so nothing needs restoring when
 * the system recreates it.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;

public class PassWordFourStepFragemt extends Fragment {

    private View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragemt_passwordfourstep, container, false);
        return contentView;
    }

    public static PassWordFourStepFragemt newInstance() {
        return new PassWordFourStepFragemt();
    }

}
