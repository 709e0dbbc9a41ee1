/*
 * Pins the format of BaseProxy.getCacheKey. Each non-null parameter becomes &name=value, in list
 * order, with its value form-encoded. An empty or null list yields an empty key.
 */
package com.garmeren.android.httpproxy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseProxyCacheKeyTest {

    @Test
    public void cacheKeyKeepsOrderAndLeavesOutNulls() {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "getChatList"));
        params.add(new NameValue("room", null));
        params.add(new NameValue("id", 5L));
        params.add(new NameValue("message", "a b&c"));
        // Traced through: the null room is dropped, 5L prints as 5, and a b&c is encoded to
        // a+b%26c, so an & inside a value cannot split the pair.
        assertEquals("&action=getChatList&id=5&message=a+b%26c", new BaseProxy().getCacheKey(params));
    }

    @Test
    public void noParametersGiveEmptyKey() {
        assertEquals("", new BaseProxy().getCacheKey(NameValue.list()));
        // A null list gives the same empty key as an empty one.
        assertEquals("", new BaseProxy().getCacheKey(null));
    }
}
