/*
 * Groups the four answer options, a to d, of one question.
 */
package com.garmeren.module.sat;

public class SatChoices {
    public SatChoiceItem a;
    public SatChoiceItem b;
    public SatChoiceItem c;
    public SatChoiceItem d;
}
