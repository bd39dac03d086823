// Stands in for the qiyukf SDK's internal com.qiyukf.nimlib.biz.b.b_2 (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.nimlib.biz.b;

import com.qiyukf.nimlib.biz.d.a_2;

public class b_2 {
    public static void a(b_2 handler, a_2 request) {
    }
}
