// Stand-in for Kickflip's ScreenRecordInitializedEvent: posted when the screen recorder is ready.
package io.kickflip.sdk.event;

public class ScreenRecordInitializedEvent {
}
