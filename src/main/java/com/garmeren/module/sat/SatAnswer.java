/*
 * Answer data for a question: choices, style, hint and correct choice.
 */
package com.garmeren.module.sat;

public class SatAnswer {

    public SatChoices choices;
    public String style;
    public String hint;
    public String correct_choice;

}
