/*
 * Checks that, after init, the manager follows rewrites of the published address list. The watcher
 * polls every 500 ms, so each two-second sleep gives a push time to arrive. Empty data keeps the
 * current clients, while a new list drops the addresses it leaves out and adds new ones.
 */
package com.taobao.jm.msgcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taobao.jm.msgcenter.common.Result;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigServerPushTest {

    @Rule
    public TemporaryFolder configServer = new TemporaryFolder();

    @Test
    public void pushAddsNewAddressesRemovesDroppedOnesAndIgnoresEmptyData() throws Exception {
        System.setProperty("config.server.dir", configServer.getRoot().getPath());
        TestServer dropped = new TestServer();
        TestServer kept = new TestServer();
        TestServer added = new TestServer();
        MsgManager manager = new MsgManager();
        // A non-default version and group change the data file path, which has to be built from
        // these same values.
        manager.setServiceVersion("2.0.0");
        manager.setServiceGroup("TEST");
        Path data = configServer.getRoot().toPath()
                .resolve("TEST/com.taobao.messenger.service.MessageSenderWebService:2.0.0@XFIRE");
        Files.createDirectories(data.getParent());
        Files.write(data, List.of(dropped.host, kept.host));
        manager.init();

        // Empty data differs from the last list, so it is pushed, yet the send below must still
        // succeed.
        Files.write(data, List.of());
        Thread.sleep(2000);
        assertTrue(TestServer.send(manager).getSuccess());
        // This list drops one server and adds another.
        Files.write(data, List.of(kept.host, added.host));
        Thread.sleep(2000);

        kept.endpoint.stop();
        // The kept server is down, so this success shows the added server got a client.
        assertTrue(TestServer.send(manager).getSuccess());
        added.endpoint.stop();
        // the dropped server still runs, yet no longer gets messages
        Result result = TestServer.send(manager);
        assertFalse(result.getSuccess());
        // Only two servers were tried, so the still-running dropped server is out of the list.
        assertEquals(1, result.getReTryTimes());
    }
}
