/*
 * Checks the "custom" service type, which takes comma-separated hosts rather than config data.
 * Blank hosts make init throw, and a host with no listener does not stop sends to the working one.
 */
package com.taobao.jm.msgcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CustomHostsTest {

    @Test
    public void blankHostsThrowAndHostsWithoutServerAreSkipped() throws Exception {
        MsgManager manager = new MsgManager();
        manager.setServiceType("custom");
        try {
            manager.init();
            fail("blank hosts accepted");
        } catch (RuntimeException e) {
            assertEquals("[MsgCenterClientManager] Custom ServiceHost is empty!", e.getMessage());
        }
        // freeHost gives a port where nothing listens.
        manager.setCustomServerHosts(TestServer.freeHost() + "," + new TestServer().host);
        manager.init();
        assertTrue(TestServer.send(manager).getSuccess());
    }
}
