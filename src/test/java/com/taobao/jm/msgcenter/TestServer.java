package com.taobao.jm.msgcenter;

import com.taobao.jm.msgcenter.common.Result;
import com.taobao.messenger.service.MessageSenderWebService;

import jakarta.xml.ws.Endpoint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/** A message-service stand-in on a free loopback port; it ends with the test's JVM. */
class TestServer {

    final String host;

    final Endpoint endpoint;

    TestServer() throws IOException {
        host = freeHost();
        endpoint = Endpoint.publish("http://" + host + "/MessageSenderWebService", new MessageSenderWebService());
    }

    /** A loopback address where nothing listens. */
    static String freeHost() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** A WangWang message, which passes every check before the servers are called. */
    static Result send(MsgManager manager) {
        return manager.sendMsg("someone", "subject", "content", MsgManager.MsgType.WANGWANG_TYPE, "source", "1", "2");
    }
}
