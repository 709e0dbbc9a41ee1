/*
 * Reuses the standard room form and adapts its callback to the bot listener's parameter list.
 */
package com.garmeren.module.eos.fragment;

import com.garmeren.module.eos.control.EditStateCallBackListener;

/**
 * The room form for a bot. It hands on the bot's name, cover, description, style, join type and
 * place; a bot has no secret mode.
 */
public class CreateBotFragment extends CreateStandardRoomFragment {

    public static CreateBotFragment newInstance(String onChain, long eventId, final EditStateCallBackListener callBackListener) {
        CreateBotFragment fragment = new CreateBotFragment();
        fragment.onChain = onChain;
        fragment.callBackListener = new EditStateCallBackListener() {
            @Override
            public void callback(String roomName, int roomType, int style, boolean roomSecret, double lat, double lng, String coverUrl, String description) {
                // Reorders the values into the bot listener's order: name, cover, description,
                // style, roomType, lat, lng.
                callBackListener.callback(roomName, coverUrl, description, style, roomType, lat, lng);
            }
        };
        return fragment;
    }
}
