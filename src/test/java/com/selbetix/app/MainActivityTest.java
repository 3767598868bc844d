/*
 * Checks that after MainActivity's onCreate both native plugins can be found by their ids in the
 * bridge. It also checks that a message posted through the page's bridge interface gets an answer:
 * signInWithGoogle with empty options comes back rejected with INVALID_ARGS, which shows that the
 * plugin's dispatch ran.
 */
package com.selbetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersBothPluginsAndTheBridgeAnswersThePage() throws Exception {
        Page page = Page.start();
        assertNotNull(page.activity.getBridge().getPlugin("ZumiNativeTts"));
        assertNotNull(page.activity.getBridge().getPlugin("ZumiNativeAuth"));

        JSONObject reply = page.call("ZumiNativeAuth", "signInWithGoogle", "{}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("INVALID_ARGS", reply.getJSONObject("error").getString("code"));
    }
}
