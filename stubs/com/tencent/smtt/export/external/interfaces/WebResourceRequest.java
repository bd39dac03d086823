// Stand-in for the X5 web engine (com.tencent.smtt, not served): a request, as the platform WebResourceRequest.
package com.tencent.smtt.export.external.interfaces;

public interface WebResourceRequest extends android.webkit.WebResourceRequest {
}
