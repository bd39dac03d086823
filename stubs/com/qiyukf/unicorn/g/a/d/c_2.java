// Stands in for the qiyukf SDK's internal com.qiyukf.unicorn.g.a.d.c_2 (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.unicorn.g.a.d;

public class c_2 {
    public static class a_2 {
    }
}
