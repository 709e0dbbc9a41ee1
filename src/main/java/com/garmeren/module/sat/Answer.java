/*
 * A plain Gson model with no logic. Fields are filled by matching JSON keys, so renaming a field
 * stops it from being parsed.
 */
package com.garmeren.module.sat;

import java.util.List;

/**
 * Answer data of a practice question as parsed by Gson: the answer type, the choices with the
 * key of the correct one, or for numeric input the accepted values.
 */
public class Answer {
    public String stype;
    public String correct_choice;
    public SatChoices choices;
    public List<Value> values;

    /**
     * One accepted numeric answer, together with the rationale text shown with it.
     */
    public static class Value {
        private double value;
        private String rationale;

        public double getValue() {
            return value;
        }

        public String getRationale() {
            return rationale;
        }
    }
}
