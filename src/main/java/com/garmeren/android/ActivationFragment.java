/*
 * Declares how a fragment answers a request to bring a given channel's page to the front.
 */
package com.garmeren.android;

/**
 * A fragment that can bring the page of a channel to the front.
 */
public interface ActivationFragment {
    enum Result {
        YES, NO
    }

    /**
     * YES when this fragment holds the channel and now shows it.
     */
    Result activate(Long channelId);
}
