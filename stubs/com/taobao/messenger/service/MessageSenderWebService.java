// Stand-in for the maker's message service, which can't be had here: a JAX-WS endpoint on CXF with
// the one operation MsgManager calls. Delivering a message means writing all seven fields as one
// line on standard output.
package com.taobao.messenger.service;

import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;

@WebService
public class MessageSenderWebService {

    /** Replies "delivered:true": MsgManager reads the text after the last ':'. */
    public String send(String address, String subject, String content, String channel, String sourceId,
            String templateId, String messageTypeId) {
        System.out.println(String.join(" | ", address, subject, content, channel, sourceId, templateId,
                messageTypeId));
        return "delivered:true";
    }

    /** Publishes at http://127.0.0.1:PORT/MessageSenderWebService; the server's threads keep it up. */
    public static void main(String[] args) {
        Endpoint.publish("http://127.0.0.1:" + args[0] + "/MessageSenderWebService", new MessageSenderWebService());
    }
}
