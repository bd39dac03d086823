// Stand-in for the X5 web engine (com.tencent.smtt, not served): a page dialog's result.
package com.tencent.smtt.export.external.interfaces;

public interface JsResult {
    void cancel();

    void confirm();
}
