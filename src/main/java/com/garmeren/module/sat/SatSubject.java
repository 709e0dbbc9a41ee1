/*
 * Data holder for one SAT question, filled by Gson, so the field names must match the keys in the
 * JSON reply.
 */
package com.garmeren.module.sat;

public class SatSubject {
    public String date;
    public String item_id;
    public String section;
    public String sub_section;
    public String difficulty;
    public String[] instructions;
    public String choice;
    public String skill;
    public String prompt;
    public String body;
    public SatPassage passage;
    public SatAnswer answer;
}
