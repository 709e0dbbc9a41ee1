/*
 * Checks User.parseObject on JSON text: a record that lacks either ID or UserID yields null, and a
 * full record fills the fields whose keys are present, while absent ones keep their defaults, such
 * as AwardPoints at 0 and FirstName at null.
 */
package com.garmeren.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserParseObjectTest {

    @Test
    public void missingIdOrUserIdGivesNoUser() {
        assertNull(User.parseObject("{\"UserID\":\"ann@example.com\"}"));
        assertNull(User.parseObject("{\"ID\":5}"));
    }

    @Test
    public void presentKeysAreReadAndAbsentOnesKeepDefaults() {
        User user = User.parseObject("{\"ID\":5,\"UserID\":\"ann@example.com\",\"Sex\":2,\"CreateTime\":1700000000000}");
        assertEquals(Long.valueOf(5), user.ID);
        assertEquals(Integer.valueOf(2), user.Sex);
        assertEquals(Long.valueOf(1700000000000L), user.CreateTime);
        assertEquals(Integer.valueOf(0), user.AwardPoints);
        assertNull(user.FirstName);
    }
}
