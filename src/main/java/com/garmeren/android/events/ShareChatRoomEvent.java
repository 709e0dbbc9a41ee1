/*
 * Carries share details as public fields: a contractName, an int type, a lastName, a target and a
 * title.
 */
package com.garmeren.android.events;

public class ShareChatRoomEvent {

    public String contractName;
    public int type;
    public String lastName;
    public String target;
    public String title;

    /**
     * Four of the five parameters are Strings, so passing them in the wrong order still compiles.
     * Values are stored without checks.
     */
    public ShareChatRoomEvent(String contractName,int type, String lastName,String target,String title) {
      this.contractName = contractName;
        this.type = type;
        this.lastName = lastName;
        this.target = target;
        this.title = title;
    }



}
