/*
 * Receives room events from an RTC engine: connection changes per room name, participant count
 * changes with an isAdd flag, an empty-room notice, messages by sender id, video track changes by
 * id and user join-state messages.
 */
package com.garmeren.android.common.rtc;

public interface RoomListenerCallBack {
    /**
     * 加入房间时回调
     *
     * @param roomName
     */
    void onConnected(String roomName);

    void onDisconnected(String roomName);

    void onConnectFailure(String roomName);

    void roomUserNumberChanged(String roomName, boolean isAdd);

    void noRemoteParticipants();

    void onReceiveMessage(String id, String message);
    void videoTrackStateChanged(final String id);
    void onReceiveUserJoinStateMessage(String message, boolean arg);

}
