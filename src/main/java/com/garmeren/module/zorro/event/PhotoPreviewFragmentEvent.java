/*
 * Plain bus message whose public fields the constructor sets once: the form flag, where the answer
 * lies among the images, the question, a description and the image paths.
 */
package com.garmeren.module.zorro.event;

import java.util.List;

/**
 * Carries a filled photo quiz or poll to its preview.
 */
public class PhotoPreviewFragmentEvent {
    public int flag;
    public int answerLocation;
    public String question;
    public String description;
    public List<String> imagePathList;

    public PhotoPreviewFragmentEvent(int flag, int answerLocation, String question, String description, List<String> imagePathList) {
        this.flag = flag;
        this.answerLocation = answerLocation;
        this.question = question;
        this.description = description;
        this.imagePathList = imagePathList;
    }
}
