// Stands in for the qiyukf SDK's internal com.qiyukf.nimlib.net.a.d.b_2 (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.nimlib.net.a.d;

public class b_2 {
    /** A response listener. */
    public interface a_2 {
        void onResponse(String s, int i, Throwable e);
    }
}
