// Stand-in for the maker's config server client, which can't be had here: see UniqueSubscriber.
package com.taobao.config.client.hepler;

import com.taobao.config.client.SubscriberRegistration;

public class UniqueSubscriberRegistrar {

    public static SubscriberRegistration createSubscriberRegistration(String dataId) {
        return new SubscriberRegistration(dataId);
    }

    /** The int and boolean options of the real client have no meaning for this stand-in. */
    public static UniqueSubscriber register(SubscriberRegistration registration, int unused, boolean unusedToo) {
        return new UniqueSubscriber(registration);
    }
}
