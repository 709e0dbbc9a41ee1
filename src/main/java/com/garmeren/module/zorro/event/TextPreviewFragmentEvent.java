/*
 * Plain bus message holding the form flag, the question, its description, four option strings and
 * the answer, copied from the constructor in the same order.
 */
package com.garmeren.module.zorro.event;

/**
 * Carries a filled text quiz or poll to its preview.
 */
public class TextPreviewFragmentEvent {
    public int flag;
    public String question;
    public String description;
    public String option1;
    public String option2;
    public String option3;
    public String option4;
    public String answer;

    public TextPreviewFragmentEvent(int flag, String question, String description, String option1, String option2,
                                    String option3, String option4, String answer) {
        this.flag = flag;
        this.question = question;
        this.description = description;
        this.option1 = option1;
        this.option2 = option2;
        this.option3 = option3;
        this.option4 = option4;
        this.answer = answer;
    }
}
