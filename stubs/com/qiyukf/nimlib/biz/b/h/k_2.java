// Stands in for the qiyukf SDK's internal com.qiyukf.nimlib.biz.b.h.k_2 (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.nimlib.biz.b.h;

import com.qiyukf.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.qiyukf.nimlib.sdk.msg.model.SessionAckInfo;

import java.util.ArrayList;

public class k_2 {
    public static Object b(ArrayList<?> list, com.qiyukf.nimlib.push.packet.b.c_2 packet) {
        return null;
    }

    public static Object c(String sessionId, SessionTypeEnum type, SessionAckInfo info) {
        return null;
    }
}
