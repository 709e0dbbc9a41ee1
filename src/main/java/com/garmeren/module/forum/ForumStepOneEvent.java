/*
 * Carries a trimmed title and message from the first form step to bus subscribers.
 */
package com.garmeren.module.forum;

public class ForumStepOneEvent {
    public final String title;

    public final String message;

    public ForumStepOneEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
