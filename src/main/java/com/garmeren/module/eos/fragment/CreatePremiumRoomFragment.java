/*
 * Reuses the standard room form but replaces its callback, so submitting opens member selection
 * instead of creating the room.
 */
package com.garmeren.module.eos.fragment;

import com.garmeren.android.R;
import com.garmeren.module.eos.control.EditStateCallBackListener;

/**
 * The room form that goes straight on to picking the members of the new group.
 */
public class CreatePremiumRoomFragment extends CreateStandardRoomFragment {

    public static CreatePremiumRoomFragment newInstance(String onChain) {
        final CreatePremiumRoomFragment fragment = new CreatePremiumRoomFragment();
        fragment.onChain = onChain;
        fragment.callBackListener = new EditStateCallBackListener() {
            @Override
            public void callback(String roomName, int roomType, int style, boolean roomSecret, double lat, double lng, String coverUrl, String description) {
                // Carries every form value into SelectMembersFragment and adds the swap to the
                // back stack, so back returns to the filled form. The fragment manager is read at
                // submit time.
                fragment.getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, SelectMembersFragment.newInstance(fragment.onChain, false, roomName,
                                description, coverUrl, roomType, style, roomSecret, lat, lng))
                        .addToBackStack(null).commit();
            }
        };
        return fragment;
    }
}
