// Stand-in for the X5 web engine (com.tencent.smtt, not served): the SSL error handler.
package com.tencent.smtt.export.external.interfaces;

public interface SslErrorHandler {
    void proceed();

    void cancel();
}
