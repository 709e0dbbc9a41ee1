/*
 * Carries an optional Long id. The no-argument constructor leaves it null.
 */
package com.garmeren.android.events;

public class ResumeMessageEvent {
    public Long id;

    public ResumeMessageEvent(){

    }

    public ResumeMessageEvent(Long id){
        this.id = id;
    }
}
