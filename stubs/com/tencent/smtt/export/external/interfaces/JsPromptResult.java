// Stand-in for the X5 web engine (com.tencent.smtt, not served): a prompt dialog's result.
package com.tencent.smtt.export.external.interfaces;

public interface JsPromptResult extends JsResult {
    void confirm(String result);
}
