// Stand-in for Firebase Cloud Messaging (Google Play services is not available here): a push
// message, built by whoever plays the push host.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final String from;

    /** data is the message's key/value payload; from is the sender. */
    public RemoteMessage(Map<String, String> data, String from) {
        this.data = new HashMap<>(data);
        this.from = from;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
