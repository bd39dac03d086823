// Stands in for the qiyukf SDK's internal com.qiyukf.nimlib.biz.c.g.a_2 (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.nimlib.biz.c.g;

import android.util.Pair;

public class a_2 {
    public static Object g(a_2 handler, Pair<?, ?> pair) {
        return null;
    }
}
