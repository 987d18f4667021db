/*
 * Sends messages through a pool of WebService clients, one per message-center server address, kept
 * in a static map that every instance shares. init fills that map once, either from a
 * comma-separated host list or from the address list a config-server subscription returns. In the
 * subscription case it keeps the map in step with later pushes. sendMsg checks its arguments, then
 * tries randomly picked servers until one answers true or all have failed. One static lock guards
 * the map across init, the update callback and sendMsg, so init must run before any send.
 */
package com.taobao.jm.msgcenter;

import com.alibaba.common.lang.StringUtil;
import com.taobao.config.client.SubscriberDataObserver;
import com.taobao.config.client.SubscriberRegistration;
import com.taobao.config.client.hepler.UniqueSubscriber;
import com.taobao.config.client.hepler.UniqueSubscriberRegistrar;
import com.taobao.jm.msgcenter.common.MsgConstants;
import com.taobao.jm.msgcenter.common.Result;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.dynamic.DynamicClientFactory;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

public class MsgManager {

    private static final Log logger = LogFactory.getLog(MsgManager.class);
    /** WebService client factory */
    private static final DynamicClientFactory CLIENT_FACTORY = DynamicClientFactory.newInstance();
    /** cached clients keyed by server address */
    private static final ConcurrentHashMap<String, Client> CALLER_MAP = new ConcurrentHashMap<String, Client>();

    /**
     * Guards CALLER_MAP and server choice; being static it serializes work across all instances,
     * and being reentrant it lets a thread that already holds it take it again.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * Used only while the lock is held, to pick which cached server to try next.
     */
    private static final Random random = new Random();

    /**
     * Applied only to SMS channel addresses: eleven digits, a three-digit prefix from the listed
     * 13x, 15x and 18x ranges followed by eight digits.
     */
    private static final Pattern MOBILE_PATTERN = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");

    /**
     * Applied only to mail channel addresses: word characters, one @, then a domain with at least
     * one dot-separated suffix.
     */
    private static final Pattern EMail_PATTERN = Pattern.compile("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");

    /**
     * Chooses the address source: blank means the config-server lookup, and only an exact match
     * with the custom constant means customServerHosts.
     */
    private String serviceType;

    /**
     * Filled into the config-server data id; blank falls back to the default version.
     */
    private String serviceVersion;

    /** service group */
    private String serviceGroup;

    /** custom service hosts, comma separated **/
    private String customServerHosts;

    /** connection timeout in milliseconds */
    private long connectionTimeout = 2000L;

    /** receive timeout in milliseconds */
    private long receiveTimeout = 10000;

    /**
     * Must run before sendMsg; throws RuntimeException when the custom host list is blank or the
     * config server returns no data, and holds the static lock for the whole setup.
     */
    public void init() {

        lock.lock();
        try {
            // Any cached client makes later calls, from this or another instance, return at once;
            // if every client failed to build, the map stays empty and init can run again.
            if (!CALLER_MAP.isEmpty()) {
                return;
            }
            String serverType = StringUtils.defaultIfEmpty(serviceType, MsgConstants.SERVER_SERVER_LIST_TYPE);
            if (MsgConstants.CUSTOM_SERVER_LIST_TYPE.equals(serverType)) {
                if (StringUtil.isBlank(getCustomServerHosts())) {
                    String msg = "[MsgCenterClientManager] Custom ServiceHost is empty!";
                    logger.error(msg);
                    throw new RuntimeException(msg);
                }
                logger.warn("[MsgCenterClientManager] Custom init serviceHosts: " + getCustomServerHosts());
                // Each entry becomes the host part of a WSDL URL; an entry whose client fails to
                // build is logged and skipped, not retried on this route.
                String[] serverHosts = StringUtil.split(getCustomServerHosts(), ",");
                for (String addr : serverHosts) {
                    createClient(addr);
                }
            } else {
                // resolve server addresses through the config server
                String dataId = MsgConstants.SERVER_DATA_ID_FORMAT.format(new String[] { StringUtils.defaultIfEmpty(
                        serviceVersion, MsgConstants.DEFAULT_SERVER_SERVICE_VERSION) });
                // Blank group falls back to the default group, just as a blank version falls back
                // above.
                String serviceGroup = StringUtils.defaultIfEmpty(getServiceGroup(),
                        MsgConstants.DEFAULT_SERVER_SERVICE_GROUP);
                SubscriberRegistration subscriberRegistration = UniqueSubscriberRegistrar
                        .createSubscriberRegistration(dataId);
                subscriberRegistration.setGroup(serviceGroup);
                // Registers a subscriber for that data id and group; peekData reads the address
                // list it holds now, and an empty list aborts init.
                UniqueSubscriber uniqueSubscriber = UniqueSubscriberRegistrar.register(subscriberRegistration,
                        0, true);
                List<Object> data = uniqueSubscriber.peekData();
                if (null == data || data.isEmpty()) {
                    String msg = "[MsgCenterClientManager] peekData From configServer is empty!";
                    logger.error(msg);
                    throw new RuntimeException(msg);
                }
                // Entries are reduced to the part before '?' and de-duplicated, so one client is
                // made per distinct address.
                Set<String> serviceAddrList = convertSerivceAddr(data);
                logger.warn("[MsgCenterClientManager] service init serviceHosts: " + serviceAddrList);

                for (String srvAddr : serviceAddrList) {
                    createClient(srvAddr);
                }

                // Registered after the initial clients exist, so each later push is diffed against
                // them.
                uniqueSubscriber.setDataObserver(new SubscriberDataObserver() {
                    /** syncs the cached clients with the address list pushed by the config server **/
                    public void handleData(String dataId, List<Object> data) {
                        // An empty push is ignored rather than read as no servers, so the cached
                        // clients survive it.
                        if (null == data || data.isEmpty()) {
                            return;
                        }
                        // Taking the shared lock keeps an update from landing mid-send, since
                        // sendMsg holds the same lock while it looks up and invokes clients.
                        lock.lock();
                        try {
                            // A live view of the map's keys, but both the add and remove sets are
                            // computed before the map is changed.
                            Set<String> oldAddrs = CALLER_MAP.keySet();
                            Set<String> newAddrs = convertSerivceAddr(data);
                            Set<String> addAddrs = new HashSet<String>();
                            // Example: cached {A, B} and pushed {B, C} give addAddrs {C} and
                            // removeAddrs {A}; B keeps its existing client.
                            for (String addr : newAddrs) {
                                if (!oldAddrs.contains(addr)) {
                                    addAddrs.add(addr);
                                }
                            }
                            Set<String> removeAddrs = new HashSet<String>();
                            for (String addr : oldAddrs) {
                                if (!newAddrs.contains(addr)) {
                                    removeAddrs.add(addr);
                                }
                            }
                            // An address whose client fails to build stays out of the map, so the
                            // next push lists it as new and tries again.
                            for (String addr : addAddrs) {
                                createClient(addr);
                            }

                            for (String addr : removeAddrs) {
                                // Removed from the map before destroy, so no send can pick it; a
                                // failed destroy is only logged and the loop goes on.
                                Client client = CALLER_MAP.remove(addr);
                                if (null != client) {
                                    try {
                                        client.destroy();
                                    } catch (Exception e) {
                                        logger.error("[MsgCenterClientManager] destory Error Client addr : " + addr, e);
                                    }
                                }
                            }

                        } finally {
                            lock.unlock();
                        }
                    }
                });
            }
        } finally {
            lock.unlock();
        }

    }

    /**
     * Every argument must be non-blank; the first blank one is named in the returned Result's
     * message, success stays unset and no server is contacted.
     */
    public Result sendMsg(String address, String subject, String content, String channel, String sourceId,
            String templateId, String messageTypeId) {

        Result result = Result.createResult();
        if (StringUtil.isBlank(address)) {
            result.setMsg("[MsgManager] sendMsg Error address is blank!");
            return result;
        }
        if (StringUtil.isBlank(subject)) {
            result.setMsg("[MsgManager] sendMsg Error subject is blank!");
            return result;
        }
        if (StringUtil.isBlank(content)) {
            result.setMsg("[MsgManager] content Error subject is blank!");
            return result;
        }
        if (StringUtil.isBlank(channel)) {
            result.setMsg("[MsgManager] content Error channel is blank!");
            return result;
        }
        if (StringUtil.isBlank(sourceId)) {
            result.setMsg("[MsgManager] content Error  sourceId is blank!");
            return result;
        }
        if (StringUtil.isBlank(templateId)) {
            result.setMsg("[MsgManager] content Error  templateId is blank!");
            return result;
        }
        if (StringUtil.isBlank(messageTypeId)) {
            result.setMsg("[MsgManager] content Error  messageTypeId is blank!");
            return result;
        }
        // Only SMS and mail channels check the address format; site and WangWang addresses pass
        // through as given.
        if (MsgType.SMS_TYPE.equals(channel)) {
            if (!isMobileNumber(address)) {
                result.setMsg("[MsgManager]  Error invlid mobile Number!");
                return result;
            }
        }

        if (MsgType.MAIL_TYPE.equals(channel)) {
            if (!isEmailAddress(address)) {
                result.setMsg("[MsgManager]  Error invlid emailAddres !");
                return result;
            }
        }

        // The lock is held across every network call below, so sends from all instances run one at
        // a time and an address update waits for them.
        lock.lock();
        try {
            // Snapshot of addresses; each failing server is dropped from it, so each server is
            // tried at most once per call.
            List<String> serverKeys = new ArrayList<String>(CALLER_MAP.keySet());
            if (serverKeys.isEmpty()) {
                result.setMsg("[MsgCenterClientManager] no service addr mabey MsgCenterClientManager not init!");
                logger.error(result.getMsg());
                return result;
            }

            int reTryTimes = 0;
            while (!serverKeys.isEmpty()) {
                // Set before each try, so it ends at the count of servers that failed before the
                // last one tried: three servers where two fail and the third succeeds give 2.
                result.setReTryTimes(reTryTimes);
                int serverIndex = random.nextInt(serverKeys.size());
                String serverKey = serverKeys.get(serverIndex);
                // Present in the map because only the lock-holding update callback removes
                // entries.
                Client client = CALLER_MAP.get(serverKey);
                try {
                    // The connection and receive timeouts set in createClient bound how long this
                    // call can block.
                    Object obs[] = client.invoke("send", address, subject, content, channel, sourceId, templateId,
                            messageTypeId);
                    if (null != obs && obs.length >= 1) {
                        String resStr = (String) obs[0];
                        // Success is the text after the last ':' of the first returned value,
                        // trimmed and lower-cased; a reply ending ': TRUE' succeeds, one ending ':
                        // false' moves on to another server.
                        if ("true".equals(StringUtil.trim(StringUtil.substringAfterLast(resStr, ":").toLowerCase()))) {

                            result.setSuccess(Boolean.TRUE);
                            return result;
                        } else {
                            serverKeys.remove(serverIndex);
                            result.setMsg("server: " + serverKey + " error: " + resStr);
                            logger.warn("[MsgCenterClientManager] sendMsg Error serverKey: " + serverKey + " Result: "
                                    + resStr);
                        }
                    } else {
                        serverKeys.remove(serverIndex);
                        result.setMsg("server: " + serverKey + " error: empty result");
                    }

                } catch (Exception e) {
                    // Any exception, including a reply that is not a String, counts as that
                    // server's failure.
                    serverKeys.remove(serverIndex);
                    result.setMsg("server: " + serverKey + " error: " + e.getMessage());
                    logger.warn("[MsgCenterClientManager] sendMsg Error serverKey: " + serverKey, e);
                }
                reTryTimes++;
            }
        } finally {
            lock.unlock();
        }
        // Reached only when every server failed; the message then describes the last failure and
        // success stays unset.
        return result;
    }

    /**
     * Creates a WebService client for the given server address.
     * 
     * @param srvAddr
     */
    private void createClient(String srvAddr) {

        // Already cached addresses are skipped, so repeated or overlapping address lists never
        // replace a live client.
        if (CALLER_MAP.containsKey(srvAddr)) {
            return;
        }
        String wsdlUrl = MsgConstants.WSDL_URL_FORMAT.format(new String[] { srvAddr });
        try {
            // The dynamic client reads the service description from the WSDL URL when built, so
            // this can block on the network while the caller holds the lock.
            Client client = CLIENT_FACTORY.createClient(wsdlUrl);
            HTTPConduit http = (HTTPConduit) client.getConduit();
            HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();
            httpClientPolicy.setConnectionTimeout(connectionTimeout);
            httpClientPolicy.setReceiveTimeout(receiveTimeout);
            // Timeouts are read from this instance when the client is built; setters called later
            // affect only clients made afterwards.
            http.setClient(httpClientPolicy);
            // Only a fully configured client is cached; on any exception the address is left out
            // and just logged.
            CALLER_MAP.put(srvAddr, client);
        } catch (Exception e) {
            logger.error("[MsgCenterClientManager] can't create Client url: " + wsdlUrl, e);
        }
    }

    /**
     * Returns null for null or empty input, which the callers never pass; each entry must be a
     * String. Example: 'h1:80?x=1' and 'h1:80?y=2' both reduce to 'h1:80', giving one address.
     */
    private Set<String> convertSerivceAddr(List<Object> data) {
        if (null == data || data.isEmpty()) {
            return null;
        }
        Set<String> serviceIps = new HashSet<String>(data.size());
        for (Object srvInfo : data) {
            String srvAddr = StringUtil.substringBefore((String) srvInfo, "?");
            if (StringUtil.isNotBlank(srvAddr)) {
                serviceIps.add(srvAddr);
            }
        }
        return serviceIps;
    }

    private boolean isMobileNumber(String mobiles) {
        Matcher m = MOBILE_PATTERN.matcher(mobiles);
        return m.matches();
    }

    /**
     * Static and public, unlike the mobile check, so it works without an instance.
     */
    public static boolean isEmailAddress(String email) {
        Matcher m = EMail_PATTERN.matcher(email);
        return m.matches();
    }

    public String getServiceGroup() {
        return serviceGroup;
    }

    public void setServiceGroup(String serviceGroup) {
        this.serviceGroup = serviceGroup;
    }

    public String getCustomServerHosts() {
        return customServerHosts;
    }

    public void setCustomServerHosts(String customServerHosts) {
        this.customServerHosts = customServerHosts;
    }

    public void setConnectionTimeout(long connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setReceiveTimeout(long receiveTimeout) {
        this.receiveTimeout = receiveTimeout;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public void setServiceVersion(String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    /**
     * Message channel codes: mail, SMS, site message and WangWang.
     */
    public static class MsgType {
        /**
         * Channel codes compared by string equality with sendMsg's channel argument.
         */
        public static final String MAIL_TYPE = "1";
        public static final String SMS_TYPE = "2";
        public static final String SITE_TYPE = "4";
        public static final String WANGWANG_TYPE = "8";
    }

    /**
     * Sends on the WangWang channel, so the address is sent without a format check.
     */
    public static void main(String[] args) {
        MsgManager mcm = new MsgManager();
        mcm.setServiceType(MsgConstants.CUSTOM_SERVER_LIST_TYPE);
        // Uses the custom host list, taken from the first argument when one is given, so no config
        // server is needed.
        mcm.setCustomServerHosts(args.length > 0 ? args[0] : "203.0.113.10:9999");
        mcm.init();
        String address = "\u5f20\u4e09";
        String subject = "title:\u6d4b\u8bd5\u6807\u9898";
        String content = "content:\u6d4b\u8bd5\u5185\u5bb9";
        String channel = MsgType.WANGWANG_TYPE;
        String sourceId = "your-source-id";
        String templateId = "168849275";
        String messageTypeId = "176904884";

        Result result = mcm.sendMsg(address, subject, content, channel, sourceId, templateId, messageTypeId);
        System.out.println(result.toString());
    }
}
