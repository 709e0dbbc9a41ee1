/*
 * Bus message with the born child's id; ZodiacBreedStatusFragment ignores a null or non-positive
 * id.
 */
package com.garmeren.module.zodiac;

/**
 * Tells an open breed status screen that the breeding produced the given child.
 */
public class ZodiacBreedStatusEvent {
    public Long child;

    public ZodiacBreedStatusEvent(Long child) {
        this.child = child;
    }
}
