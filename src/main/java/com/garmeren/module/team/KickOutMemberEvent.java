package com.garmeren.module.team;

/**
 * Kick member from team
 */

public class KickOutMemberEvent {

    public KickOutMemberEvent() {

    }
}
