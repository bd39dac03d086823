// Stands in for the qiyukf SDK's internal com.qiyukf.nimlib.session.j_2 (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.nimlib.session;

import android.util.Pair;

import com.qiyukf.nimlib.sdk.msg.model.IMMessage;

public class j_2 {
    public static Object b(String sessionId, IMMessage message) {
        return null;
    }

    public static Object f(Pair<?, ?> pair, IMMessage message) {
        return null;
    }
}
