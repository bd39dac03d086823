// Stand-in for umeng's obfuscated com.umeng.analytics.pro.A_2 (not served), written from its callers:
// a registry of (type, entry) pairs that classes fill as they load.
package com.umeng.analytics.pro;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class A_2 {
    private static final List<Map.Entry<Class<?>, Object>> ENTRIES = new ArrayList<>();

    /** One entry registered under a type. */
    public static Map.Entry<Class<?>, Object> u(Class<?> type, Object entry) {
        return new AbstractMap.SimpleImmutableEntry<>(type, entry);
    }

    /** Registers the entry. */
    public static synchronized void C(Map.Entry<Class<?>, Object> entry) {
        ENTRIES.add(entry);
    }
}
