/*
 * Checks that sendMsg moves on to the other server when one fails. When all fail, the message
 * names the last server tried and its error.
 */
package com.taobao.jm.msgcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taobao.jm.msgcenter.common.Result;

import org.junit.Test;

public class FailoverTest {

    @Test
    public void failsOverToTheOtherServerAndReportsTheLastErrorWhenAllFail() throws Exception {
        TestServer first = new TestServer();
        TestServer second = new TestServer();
        MsgManager manager = new MsgManager();
        manager.setServiceType("custom");
        manager.setCustomServerHosts(first.host + "," + second.host);
        manager.init();

        first.endpoint.stop();
        boolean failedOver = false;
        // Up to 20 sends are made until one happens to try the stopped server first, which shows
        // as one retry. Every send must still succeed.
        for (int i = 0; i < 20 && !failedOver; i++) {
            Result result = TestServer.send(manager);
            assertTrue(result.toString(), result.getSuccess());
            failedOver = result.getReTryTimes() == 1;
        }
        assertTrue("the stopped server was never tried first", failedOver);

        second.endpoint.stop();
        Result result = TestServer.send(manager);
        assertFalse(result.getSuccess());
        // With both servers down, one failure comes before the last attempt.
        assertEquals(1, result.getReTryTimes());
        // Either host may be last, so both are accepted.
        assertTrue(result.getMsg(), result.getMsg().matches("server: (" + first.host + "|" + second.host + ") error: .+"));
    }
}
