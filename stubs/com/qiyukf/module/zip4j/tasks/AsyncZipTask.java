// Stands in for the qiyukf SDK's internal com.qiyukf.module.zip4j.tasks.AsyncZipTask (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.module.zip4j.tasks;

public class AsyncZipTask {
    public static void a(AsyncZipTask task, Object arg) {
    }
}
