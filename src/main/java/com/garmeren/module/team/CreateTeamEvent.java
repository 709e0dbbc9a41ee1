/*
 * Bus message carrying a newly created team to its subscribers.
 */
package com.garmeren.module.team;

import com.garmeren.android.model.Event;

public class CreateTeamEvent {

    public Event team;

    public CreateTeamEvent(final Event team) {
        this.team = team;
    }

}
