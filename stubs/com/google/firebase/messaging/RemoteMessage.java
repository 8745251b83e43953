package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message made from a Bundle of its
 * data.
 */
public class RemoteMessage {
    private final Bundle _bundle;

    public RemoteMessage(Bundle bundle) {
        this._bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        // Keeps every String key; the real class drops reserved keys such as from.
        for (String key : _bundle.keySet()) {
            Object value = _bundle.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
