/*
 * Several constants share one verb; getValue returns only that verb, so POST_BODY and POST_FORM
 * both give "POST" in the frame and in the signed text.
 */
package com.garmeren.module.ali.enums;

/**
 * Request methods; the suffix tells how the body is sent.
 */
public enum HttpMethod {
    GET("GET"), POST_BODY("POST"), POST_FORM("POST"), PUT_BODY("PUT"), PUT_FORM("PUT"), DELETE("DELETE");

    private final String value;

    HttpMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
