// Stand-in for the X5 web engine (com.tencent.smtt, not served): the download listener, the platform one.
package com.tencent.smtt.sdk;

public interface DownloadListener extends android.webkit.DownloadListener {
}
