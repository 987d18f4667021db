/*
 * Checks that MsgManager.init throws while the config folder publishes nothing for the message
 * service. Once the file lists two addresses, init gives each a client, and sends move from one
 * server to the other.
 */
package com.taobao.jm.msgcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taobao.jm.msgcenter.common.Result;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigServerInitTest {

    @Rule
    public TemporaryFolder configServer = new TemporaryFolder();

    @Test
    public void emptyDataThrowsThenEachPublishedAddressGetsAClient() throws Exception {
        // The folder must be set before init, since init is where the published data is read.
        System.setProperty("config.server.dir", configServer.getRoot().getPath());
        MsgManager manager = new MsgManager();
        try {
            // The folder is still empty, so peekData finds no file and returns an empty list.
            manager.init();
            fail("init without published data");
        } catch (RuntimeException e) {
            assertEquals("[MsgCenterClientManager] peekData From configServer is empty!", e.getMessage());
        }
        TestServer first = new TestServer();
        TestServer second = new TestServer();
        // The default group HSF and version 1.0.0 make up the GROUP/DATAID path that the manager
        // subscribes to.
        Path data = configServer.getRoot().toPath()
                .resolve("HSF/com.taobao.messenger.service.MessageSenderWebService:1.0.0@XFIRE");
        Files.createDirectories(data.getParent());
        // One address per line; the first one keeps a query suffix that must not stop it from
        // being reached.
        Files.write(data, List.of(first.host + "?weight=1", second.host));
        // The same manager is initialised again after the failed call.
        manager.init();

        second.endpoint.stop();
        // With the second server stopped, success shows that the suffixed first address got a
        // client.
        assertTrue(TestServer.send(manager).getSuccess());
        first.endpoint.stop();
        Result result = TestServer.send(manager);
        assertFalse(result.getSuccess());
        // With both servers down, exactly one failure comes before the last attempt.
        assertEquals(1, result.getReTryTimes());
    }
}
