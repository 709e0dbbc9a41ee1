/*
 * Holder passing question content text in one public field.
 */
package com.garmeren.module.ama;

public class SubmitQuestionEvent {

    public String content;

    public SubmitQuestionEvent(String content) {
        this.content = content;
    }
}
