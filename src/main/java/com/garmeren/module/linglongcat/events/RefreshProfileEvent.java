/*
 * Empty marker event, posted by CatteryFragment after a successful points spend.
 */
package com.garmeren.module.linglongcat.events;

public class RefreshProfileEvent {
}
