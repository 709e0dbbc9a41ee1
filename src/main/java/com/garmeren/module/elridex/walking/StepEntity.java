/*
 * An immutable pair of date and step count read from the step table, with getters and no
 * validation.
 */
package com.garmeren.module.elridex.walking;

/**
 * Steps walked on one day; the date is yyyy-MM-dd and the steps are kept as text.
 */
public class StepEntity {
    private String curDate;
    private String steps;

    public StepEntity(String curDate, String steps) {
        this.curDate = curDate;
        this.steps = steps;
    }

    public String getCurDate() {
        return curDate;
    }

    public String getSteps() {
        return steps;
    }
}
