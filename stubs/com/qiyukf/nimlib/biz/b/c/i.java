// Stands in for the qiyukf SDK's internal com.qiyukf.nimlib.biz.b.c.i (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.nimlib.biz.b.c;

import com.qiyukf.nimlib.biz.d.a_2;
import com.qiyukf.nimlib.biz.d.c.k_2;

public class i {
    public static void b(k_2 response, a_2 request) {
    }
}
