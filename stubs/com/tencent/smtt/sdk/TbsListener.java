// Stand-in for the X5 web engine (com.tencent.smtt, not served): the listener of X5 core downloads and installs (never called: no X5 core).
package com.tencent.smtt.sdk;

public interface TbsListener {
    void onDownloadFinish(int code);

    void onInstallFinish(int code);

    void onDownloadProgress(int progress);
}
