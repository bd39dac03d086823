// Stands in for the qiyukf SDK's internal com.qiyukf.unicorn.m.g_2 (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.unicorn.m;

import android.view.View;

public class g_2 {
    public static void b(View view, View other) {
    }
}
