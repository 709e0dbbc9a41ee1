/*
 * Empty marker; receiving it makes MainTeamFragment reset the drawer menu and return home.
 */
package com.garmeren.module.team;

public class LeaveTeamEvent {
    public LeaveTeamEvent() {

    }
}
