// Stand-in for the maker's config server client, which can't be had here: see UniqueSubscriber.
package com.taobao.config.client;

public class SubscriberRegistration {

    private final String dataId;

    private String group;

    public SubscriberRegistration(String dataId) {
        this.dataId = dataId;
    }

    public String getDataId() {
        return dataId;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
