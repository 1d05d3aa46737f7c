// Stand-in for Firebase Cloud Messaging's RemoteMessage: a message's data, the string values of
// the Bundle it is made from.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> mData = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                mData.put(key, (String) value);
            }
        }
    }

    public Map<String, String> getData() {
        return mData;
    }
}
