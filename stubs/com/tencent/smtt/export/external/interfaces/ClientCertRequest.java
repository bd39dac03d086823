// Stand-in for the X5 web engine (com.tencent.smtt, not served): a client certificate request.
package com.tencent.smtt.export.external.interfaces;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface ClientCertRequest {
    String[] getKeyTypes();

    Principal[] getPrincipals();

    String getHost();

    int getPort();

    void proceed(PrivateKey privateKey, X509Certificate[] chain);

    void ignore();

    void cancel();
}
