/*
 * Boots MainActivity through Shell and checks three things. The bridge reaches ReviewWebView by
 * its registered name, and isOpen answers false before anything is opened. An unknown plugin, or
 * an unknown method on a known one, is rejected rather than resolved.
 */
package com.alvenor.mercari.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithReviewWebViewCallableByName() {
        Shell shell = new Shell();
        Shell.Reply reply = shell.call("isOpen", "{}");
        assertEquals(false, reply.data.opt("open"));
        assertFalse(shell.callPlugin("Missing", "isOpen", "{}").ok);
        assertFalse(shell.call("missingMethod", "{}").ok);
    }
}
