// Stands in for the qiyukf SDK's internal com.qiyukf.nimlib.apm.b_2 (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.nimlib.apm;

public class b_2 {
    public static void a(b_2 target, String url, int code, Throwable error) {
    }
}
