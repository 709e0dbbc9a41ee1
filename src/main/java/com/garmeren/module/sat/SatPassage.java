/*
 * Reading passage data: content, complexity, body text and attribution.
 */
package com.garmeren.module.sat;

public class SatPassage {

    public String content;
    public String complexity;
    public String body;
    public String attribution;
}
