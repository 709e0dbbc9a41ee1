/*
 * A Gson model for one question: its text, an optional passage and its Answer. It holds no logic.
 */
package com.garmeren.module.sat.test;

import com.garmeren.module.sat.Answer;
import com.garmeren.module.sat.SatPassage;

/**
 * One practice question as parsed by Gson; field names match the JSON keys.
 */
public class PracticeTest {
    public String section;
    public String sub_section;
    public String prompt;
    public String body;
    public SatPassage passage;
    public Answer answer;
}
