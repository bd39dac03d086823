// Stands in for the qiyukf SDK's internal com.qiyukf.nimlib.i.f_2 (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.nimlib.i;

import com.qiyukf.nimlib.i.c.b_2;
import com.qiyukf.nimlib.i.d.a_2;

public class f_2 {
    public static void a(f_2 target, b_2 arg) {
    }

    public static void b(f_2 target, String arg) {
    }

    public static void d(f_2 target, a_2 arg) {
    }
}
