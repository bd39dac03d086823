// Stands in for the qiyukf SDK's internal com.qiyukf.nimlib.biz.b.h.c_2 (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.nimlib.biz.b.h;

import com.qiyukf.nimlib.sdk.msg.model.MsgDeleteSelfOption;

public class c_2 {
    public static Object c(c_2 handler, MsgDeleteSelfOption option) {
        return null;
    }
}
