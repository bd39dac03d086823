// Stands in for the qiyukf SDK's internal com.qiyukf.nimlib.h.j_2 (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.nimlib.h;

import com.qiyukf.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

public class j_2 {
    public static Object b(List<?> list, IMMessage message) {
        return null;
    }
}
