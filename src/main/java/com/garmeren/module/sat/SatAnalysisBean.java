/*
 * Data holder for one answer's analysis: the user's choice, the choice, whether it was correct,
 * and the explanation text. The fields are public and also reachable through the accessors.
 */
package com.garmeren.module.sat;

public class SatAnalysisBean {
    public String user_choice;
    public boolean isCorrect;
    public String choice;
    public String analysis;

    public String getUser_choice() {
        return user_choice;
    }

    public void setUser_choice(String user_choice) {
        this.user_choice = user_choice;
    }

    public boolean isCorrect() {
        return isCorrect;
    }

    public void setCorrect(boolean correct) {
        isCorrect = correct;
    }

    public String getChoice() {
        return choice;
    }

    public void setChoice(String choice) {
        this.choice = choice;
    }

    public String getAnalysis() {
        return analysis;
    }

    public void setAnalysis(String analysis) {
        this.analysis = analysis;
    }
}
