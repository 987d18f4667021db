/*
 * Holds the constants MsgManager uses to pick how server addresses are found, and two one-argument
 * MessageFormat templates.
 */
package com.taobao.jm.msgcenter.common;

import java.text.MessageFormat;

public class MsgConstants {
    public static final String CUSTOM_SERVER_LIST_TYPE = "custom";
    public static final String SERVER_SERVER_LIST_TYPE = "server";
    public static final String DEFAULT_SERVER_SERVICE_VERSION = "1.0.0";
    public static final String DEFAULT_SERVER_SERVICE_GROUP = "HSF";
    /**
     * Each template fills {0}: the service version here, the server address in the WSDL one.
     */
    public static final MessageFormat SERVER_DATA_ID_FORMAT = new MessageFormat(
            "com.taobao.messenger.service.MessageSenderWebService:{0}@XFIRE");
    public static final MessageFormat WSDL_URL_FORMAT = new MessageFormat(
            "http://{0}/MessageSenderWebService?wsdl");
}
