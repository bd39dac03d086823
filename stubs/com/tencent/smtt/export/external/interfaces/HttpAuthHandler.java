// Stand-in for the X5 web engine (com.tencent.smtt, not served): the HTTP authentication handler.
package com.tencent.smtt.export.external.interfaces;

public interface HttpAuthHandler {
    void proceed(String username, String password);

    void cancel();

    boolean useHttpAuthUsernamePassword();
}
