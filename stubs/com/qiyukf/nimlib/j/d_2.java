// Stands in for the qiyukf SDK's internal com.qiyukf.nimlib.j.d_2 (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.nimlib.j;

public class d_2 {
    /** A transform step. */
    public interface a_2 {
        Object transform(Object o);
    }
}
