// Stand-in for the X5 web engine (com.tencent.smtt, not served): an SSL error, the platform one.
package com.tencent.smtt.export.external.interfaces;

import android.net.http.SslCertificate;

public class SslError extends android.net.http.SslError {
    public SslError(int error, SslCertificate certificate, String url) {
        super(error, certificate, url);
    }
}
