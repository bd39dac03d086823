// Stands in for the qiyukf SDK's internal com.qiyukf.nimlib.h.d_2 (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.nimlib.h;

import com.qiyukf.nimlib.sdk.NotificationFoldStyle;

public class d_2 {
    public static void c(d_2 target, NotificationFoldStyle style) {
    }
}
