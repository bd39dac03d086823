// Stand-in for J2V8's com.eclipsesource.v8.V8Object (the J2V8 engine is not served on Maven
// Central): a JS object of the runtime, kept here as a map of its keys.
package com.eclipsesource.v8;

import java.util.LinkedHashMap;
import java.util.Map;

public class V8Object {

    private final Map<String, Object> values = new LinkedHashMap<>();

    protected V8Object() {
    }

    public V8Object(V8 v8) {
    }

    private V8Object put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public V8Object add(String key, int value) {
        return put(key, value);
    }

    public V8Object add(String key, double value) {
        return put(key, value);
    }

    public V8Object add(String key, boolean value) {
        return put(key, value);
    }

    public V8Object add(String key, String value) {
        return put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
