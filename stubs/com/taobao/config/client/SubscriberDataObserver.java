// Stand-in for the maker's config server client, which can't be had here: see UniqueSubscriber.
package com.taobao.config.client;

import java.util.List;

public interface SubscriberDataObserver {

    /** Receives the whole list published for dataId each time it changes. */
    void handleData(String dataId, List<Object> data);
}
