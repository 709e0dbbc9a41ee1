/*
 * Holds one gateway answer, set only by the constructor because there are no setters; getBody
 * hands out the stored array itself, not a copy.
 */
package com.garmeren.module.ali.model;

/**
 * Status code, message and raw body of a gateway answer.
 */
public class ApiResponse {
    private int code;
    private String message;
    private byte[] body;

    public ApiResponse(int code, String message, byte[] body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public byte[] getBody() {
        return body;
    }
}
