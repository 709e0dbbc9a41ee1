/*
 * Pairs a name with an untyped value; list() gives a fresh mutable ArrayList that callers fill and
 * pass to getNormalRequest.
 */
package com.garmeren.android.httpproxy;

import java.util.ArrayList;
import java.util.List;

/**
 * A request parameter, or an option shown in a list: a name with any value.
 */
public class NameValue {
    public String name;
    public Object value;

    public NameValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public static List<NameValue> list() {
        return new ArrayList<>();
    }
}
