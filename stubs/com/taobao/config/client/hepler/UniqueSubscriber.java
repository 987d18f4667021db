// Stand-in for the maker's config server client, which can't be had here. The server is a folder
// named by the system property config.server.dir: the file GROUP/DATAID holds the published data,
// one datum per non-blank line. Rewriting the file is a push to the observer.
package com.taobao.config.client.hepler;

import com.taobao.config.client.SubscriberDataObserver;
import com.taobao.config.client.SubscriberRegistration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class UniqueSubscriber {

    private static final long POLL_MILLIS = 500;

    private final String dataId;

    private final Path file;

    private volatile List<Object> published;

    UniqueSubscriber(SubscriberRegistration registration) {
        this.dataId = registration.getDataId();
        this.file = Paths.get(System.getProperty("config.server.dir", "."), registration.getGroup(), dataId);
    }

    /** The data published now; an empty list when there is no file. */
    public List<Object> peekData() {
        List<Object> data = new ArrayList<Object>();
        try {
            for (String line : Files.readAllLines(file)) {
                if (!line.isBlank()) {
                    data.add(line.trim());
                }
            }
        } catch (IOException e) {
            // no file: nothing is published
        }
        published = data;
        return data;
    }

    /** From now on, a daemon thread hands each change of the published data to the observer. */
    public void setDataObserver(final SubscriberDataObserver observer) {
        Thread watcher = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(POLL_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
                List<Object> before = published;
                List<Object> now = peekData();
                if (!now.equals(before)) {
                    observer.handleData(dataId, now);
                }
            }
        }, "config-server-stand-in " + dataId);
        watcher.setDaemon(true);
        watcher.start();
    }
}
