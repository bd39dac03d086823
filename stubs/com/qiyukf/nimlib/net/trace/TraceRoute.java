// Stands in for the qiyukf SDK's internal com.qiyukf.nimlib.net.trace.TraceRoute (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.nimlib.net.trace;

public class TraceRoute {
    public static void c(TraceRoute route, String host) {
    }
}
