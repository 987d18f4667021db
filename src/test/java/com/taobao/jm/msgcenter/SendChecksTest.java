/*
 * Checks the input checks of sendMsg on a manager that was never initialised. Each refused input
 * must return a failed Result with that check's own message. Input that passes every check gets
 * the "no service addr" message instead, which shows the checks let it through.
 */
package com.taobao.jm.msgcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.taobao.jm.msgcenter.common.Result;

import org.junit.Test;

/** No server is set up: a check's own message shows that sendMsg returned before any call. */
public class SendChecksTest {

    /**
     * The result sendMsg gives when every check passes but it has no server.
     */
    private static final String NO_SERVER = "[MsgCenterClientManager] no service addr mabey MsgCenterClientManager not init!";

    private final MsgManager manager = new MsgManager();

    @Test
    public void eachBlankFieldIsRefused() {
        // The messages follow the order of sendMsg's seven parameters, so each index pairs a blank
        // field with its message. The texts must match exactly, spacing included.
        String[] messages = { "[MsgManager] sendMsg Error address is blank!",
                "[MsgManager] sendMsg Error subject is blank!", "[MsgManager] content Error subject is blank!",
                "[MsgManager] content Error channel is blank!", "[MsgManager] content Error  sourceId is blank!",
                "[MsgManager] content Error  templateId is blank!",
                "[MsgManager] content Error  messageTypeId is blank!" };
        for (int blank = 0; blank < messages.length; blank++) {
            // A fresh array each turn leaves one field blank at a time; a single space shows that
            // whitespace alone counts as blank.
            String[] fields = { "someone", "subject", "content", "8", "source", "1", "2" };
            fields[blank] = " ";
            assertRefused(messages[blank],
                    manager.sendMsg(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6]));
        }
    }

    @Test
    public void addressesAreCheckedOnTheSmsAndMailChannels() {
        // Addresses are judged by channel: a number refused on SMS is contrasted with one accepted
        // there. A mail address refused on MAIL passes on SITE.
        assertRefused("[MsgManager]  Error invlid mobile Number!", send("15412345678", MsgManager.MsgType.SMS_TYPE));
        assertRefused("[MsgManager]  Error invlid emailAddres !", send("someone@example", MsgManager.MsgType.MAIL_TYPE));
        assertRefused(NO_SERVER, send("13812345678", MsgManager.MsgType.SMS_TYPE));
        assertRefused(NO_SERVER, send("some.one@mail.example.com", MsgManager.MsgType.MAIL_TYPE));
        assertRefused(NO_SERVER, send("someone@example", MsgManager.MsgType.SITE_TYPE));
    }

    /**
     * The other fields stay valid, so only the address and channel decide the outcome.
     */
    private Result send(String address, String channel) {
        return manager.sendMsg(address, "subject", "content", channel, "source", "1", "2");
    }

    /**
     * Both the exact message and the failure flag must match.
     */
    private static void assertRefused(String message, Result result) {
        assertEquals(message, result.getMsg());
        assertFalse(result.getSuccess());
    }
}
