/*
 * Unchecked, so callers of sendAsyncRequest need not declare it; it carries only a message, with
 * no cause attached.
 */
package com.garmeren.module.ali.exception;

/**
 * Thrown when a request cannot be sent, e.g. before the client was initialised.
 */
public class SdkException extends RuntimeException {

    public SdkException(String message) {
        super(message);
    }
}
