/*
 * Makes one random UUID key when the synchronized getInstance first builds the singleton, hands it
 * out, and compares candidate keys with it exactly.
 */
package com.calvodex.server.websocket;

import java.util.UUID;

public class NSAuthKeyGenerator {

    private static NSAuthKeyGenerator instance = null;
    private final String authKey = UUID.randomUUID().toString();

    private NSAuthKeyGenerator() {
    }

    public static synchronized NSAuthKeyGenerator getInstance() {
        if (instance == null) {
            instance = new NSAuthKeyGenerator();
        }
        return instance;
    }

    public String getAuthKey() {
        return authKey;
    }

    public boolean isValidAuthKey(String key) {
        // A null key gives false.
        return authKey.equals(key);
    }
}
