/*
 * Immutable carrier for the trimmed title and content that JobStepOneFragment posts on the event
 * bus.
 */
package com.garmeren.module.job;

public class JobStepOneEvent {
    public final String title;
    public final String content;

    public JobStepOneEvent(final String title, final String content) {
        this.title = title;
        this.content = content;
    }
}
