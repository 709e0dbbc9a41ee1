/*
 * Checks that AppConfiguration.parseInitData overwrites only the keys present in its JSON, leaving
 * APP and GID as the test set them, and that the parsed values outlive dropping the cached
 * configuration; it also checks the order in which getApiDomain chooses between apiDomain,
 * apiDomainCN and a debug api.
 */
package com.garmeren.android;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigurationInitDataTest {

    /** Each test starts from the saved configuration, and leaves none of its own (its debug api) to the next. */
    @Before
    @After
    public void freshConfiguration() {
        CacheStub.getInstance().setAppConfiguration(null);
    }

    @Test
    public void initDataChangesOnlyItsKeysAndIsSaved() {
        AppConfiguration config = AppConfiguration.get();
        config.APP = "garmeren";
        config.GID = 7;
        config.parseInitData("{\"apiDomain\":\"localhost:8089\",\"homeId\":12}");
        assertEquals("garmeren", config.APP);
        assertEquals(Integer.valueOf(7), config.GID);

        // Clearing the cached instance makes the next get() build the configuration from what
        // parseInitData saved, so the two asserts below prove the values were persisted and not
        // only held in memory.
        CacheStub.getInstance().setAppConfiguration(null);
        assertEquals("localhost:8089", AppConfiguration.get().apiDomain);
        assertEquals(Long.valueOf(12), AppConfiguration.get().homeId);
    }

    @Test
    public void apiDomainFollowsTheSwitchUnlessADebugApiIsSet() {
        AppConfiguration config = AppConfiguration.get();
        config.apiDomain = "localhost:1";
        config.apiDomainCN = "localhost:2";
        assertEquals("localhost:1", config.getApiDomain());
        // With the switch off, getApiDomain answers apiDomainCN instead of apiDomain.
        config.setApiDomainSwitch(false);
        assertEquals("localhost:2", config.getApiDomain());
        // A debug api wins over whichever domain the switch picks; the @After hook clears it
        // again.
        config.setDebugApi("localhost:3");
        assertEquals("localhost:3", config.getApiDomain());
    }
}
