/*
 * Lets the host ask its current form fragment for request parameters as name-value pairs.
 */
package com.garmeren.android.fragments.bot;

import com.garmeren.android.httpproxy.NameValue;

import java.util.List;

public interface GetHttpParams {
    List<NameValue> getHttpParams();
}
