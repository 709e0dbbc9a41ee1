// Stand-in for the Twitter kit's Result: the data a call handed back.
package com.twitter.sdk.android.core;

public class Result<T> {
    /**
     * Has no response field, unlike the kit's Result.
     */
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
