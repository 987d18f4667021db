/*
 * Checks that MsgManager.main, given one host, sends a message and prints its Result.
 */
package com.taobao.jm.msgcenter;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainTest {

    @Test
    public void sendsToTheGivenHostsAndPrintsTheResult() throws Exception {
        String host = new TestServer().host;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The in-process server also prints to this buffer, so the assertion checks with contains.
        // The finally block puts standard output back even if main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            MsgManager.main(new String[] { host });
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("Result [success=true"));
    }
}
