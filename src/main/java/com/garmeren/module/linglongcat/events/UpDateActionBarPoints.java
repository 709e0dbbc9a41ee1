/*
 * Event with a single boolean, isUpdatePoints, which only its constructor sets.
 */
package com.garmeren.module.linglongcat.events;

public class UpDateActionBarPoints {

    public boolean isUpdatePoints;

    public UpDateActionBarPoints(boolean isUpdatePoints) {
        this.isUpdatePoints = isUpdatePoints;
    }
}
