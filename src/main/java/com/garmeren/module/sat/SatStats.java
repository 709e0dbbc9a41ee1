/*
 * Response counts for one item, keyed by its item id: how many responses were correct and how many
 * there were in total. Private fields are read and written only through the accessors.
 */
package com.garmeren.module.sat;

public class SatStats {
    private String itemId;
    private int numCorrectResponses;
    private int numTotalResponses;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getNumCorrectResponses() {
        return numCorrectResponses;
    }

    public void setNumCorrectResponses(int numCorrectResponses) {
        this.numCorrectResponses = numCorrectResponses;
    }

    public int getNumTotalResponses() {
        return numTotalResponses;
    }

    public void setNumTotalResponses(int numTotalResponses) {
        this.numTotalResponses = numTotalResponses;
    }
}
