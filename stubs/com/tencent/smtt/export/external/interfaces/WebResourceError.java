// Stand-in for the X5 web engine (com.tencent.smtt, not served): a load error.
package com.tencent.smtt.export.external.interfaces;

public interface WebResourceError {
    CharSequence getDescription();

    int getErrorCode();
}
