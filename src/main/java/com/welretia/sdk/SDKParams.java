/*
 * A read-only lookup of string settings, kept in a private copy of the map the caller passes in.
 */
package com.welretia.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's key/value settings for the SDK and its channels.
 */
public class SDKParams {
    private final Map<String, String> values;

    public SDKParams(Map<String, String> values) {
        // The copy means later edits to the caller's map never reach this object. A null map
        // throws NullPointerException here.
        this.values = new HashMap<>(values);
    }

    /**
     * Returns null when the key is absent.
     */
    public String getString(String key) {
        return values.get(key);
    }

    /**
     * True only for "true", in any case.
     */
    public boolean getBoolean(String key) {
        // An absent key gives false, because equalsIgnoreCase(null) is false. "TRUE" and "True"
        // both give true, but "yes" or "1" give false.
        return "true".equalsIgnoreCase(values.get(key));
    }
}
