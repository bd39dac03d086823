// Stands in for the qiyukf SDK's internal com.qiyukf.nimlib.h.b_2 (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.nimlib.h;

import com.qiyukf.nimlib.sdk.msg.model.SessionAckInfo;

public class b_2 {
    public static Object b(b_2 target, SessionAckInfo info) {
        return null;
    }
}
