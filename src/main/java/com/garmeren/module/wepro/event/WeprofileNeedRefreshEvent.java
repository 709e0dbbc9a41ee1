package com.garmeren.module.wepro.event;

/**
 * Marker event posted after a profile section was saved; the profile screens reload on it.
 */
public class WeprofileNeedRefreshEvent {
}
