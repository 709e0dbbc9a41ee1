package com.garmeren.android.events.broadcast;

/**
 * CameraLens Change Event
 */
public class ChangeCameraLensEvent {
}
