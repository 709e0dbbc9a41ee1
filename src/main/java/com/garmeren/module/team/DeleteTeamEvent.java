package com.garmeren.module.team;

import com.garmeren.android.model.Event;

/**
 * Bus event carrying a team that was removed.
 */
public class DeleteTeamEvent {

    public Event team;

    public DeleteTeamEvent(final Event team) {
        this.team = team;
    }

}
