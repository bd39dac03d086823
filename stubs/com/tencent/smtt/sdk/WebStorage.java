// Stand-in for the X5 web engine (com.tencent.smtt, not served): web storage quota callback.
package com.tencent.smtt.sdk;

public class WebStorage {
    public interface QuotaUpdater {
        void updateQuota(long newQuota);
    }
}
