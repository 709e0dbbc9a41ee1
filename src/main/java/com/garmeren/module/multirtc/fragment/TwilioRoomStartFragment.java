/*
 * Adds nothing but a factory: newInstance passes every argument, together with a new instance of
 * this class, to the parent's init, so all room behaviour comes from the parent class and the
 * arguments it receives.
 */
package com.garmeren.module.multirtc.fragment;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

/**
 * The ordinary room: the same room screen as the interview one, except that screen sharing
 * follows the room setting instead of being off.
 */
public class TwilioRoomStartFragment extends RecordInterviewTwilioRoomStartFragment {

    public static Fragment newInstance(String mRoomId, Long cId, long mAccountId, String liveToChannel, boolean shareOff, Integer typeTag, Long bitRate, boolean showScreen, boolean eventOnlyVideo, boolean isVideoRole, ActionBar actionBar) {
        return init(new TwilioRoomStartFragment(), mRoomId, cId, mAccountId, liveToChannel, shareOff, typeTag, bitRate, showScreen, eventOnlyVideo, isVideoRole, actionBar);
    }
}
