/*
 * An event carrying the host id and the other player's id, both set at construction.
 */
package com.garmeren.android.poker.core.event;

public class GameServerInitialEvent {
    public String hostId;
    public String otherId;

    public GameServerInitialEvent(String hostId, String otherId) {
        this.hostId = hostId;
        this.otherId = otherId;
    }
}
