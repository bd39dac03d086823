// Stands in for the qiyukf SDK's internal com.qiyukf.nimlib.apm.event.a_2 (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.nimlib.apm.event;

import android.content.Context;

public class a_2 {
    public static void e(a_2 event, Context context) {
    }
}
