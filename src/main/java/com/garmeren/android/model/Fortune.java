/*
 * Plain holder for five text sections: a title plus career, general, love and wellness texts. Each
 * can be read or written through its public field or through the matching getter and setter.
 */
package com.garmeren.android.model;

public class Fortune {
    public String title;
    public String career;
    public String general;
    public String love;
    public String wellness;

    /**
     * Leaves every field null, to be filled later through the setters or the public fields.
     */
    public Fortune() {

    }

    /**
     * Arguments are assigned in parameter order. All five share the String type, so swapping two
     * of them still compiles without warning.
     */
    public Fortune(String title, String career, String general, String love, String wellness) {
        this.title = title;
        this.career = career;
        this.general = general;
        this.love = love;
        this.wellness = wellness;
    }

    public String getTitle() {
        return title;
    }

    public String getCareer() {
        return career;
    }

    public String getGeneral() {
        return general;
    }

    public String getLove() {
        return love;
    }

    public String getWellness() {
        return wellness;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCareer(String career) {
        this.career = career;
    }

    public void setGeneral(String general) {
        this.general = general;
    }

    public void setLove(String love) {
        this.love = love;
    }

    public void setWellness(String wellness) {
        this.wellness = wellness;
    }
}
