/*
 * Reports success or failure through a flag plus a message string.
 */
package com.garmeren.android.events;

public class PostStateEvent {
    public boolean isSuccess;
    public String message;

    public PostStateEvent(boolean isSuccess,String message){
        this.isSuccess = isSuccess;
        this.message = message;
    }

}
