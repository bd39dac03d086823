/*
 * Keeps one store's settings, mostly fixed by the constructor, and derives the store name from the
 * api server once, at construction, with md5. The seven-argument constructor passes encryptUserId
 * as false. isOffline and externalVerify are the only settings with setters.
 */
package com.syvonix.lib.applet.client;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * One applet store the SDK talks to: its server, the SDK key and secret it signs with, and the
 * store name (md5 of the api server) that names its local directories. Sent to the store server as
 * JSON in the store-config header.
 */
public class FinStoreConfig {

    /** Store name of the applets started from local packages. */
    public static final String LOCAL_FIN_STORE_NAME_MD5 = md5("localApplets");

    private String sdkKey;
    private String sdkSecret;
    private String apiServer;
    private String apmServer;
    private String apiPrefix;
    private String fingerprint;
    private String cryptType;
    private boolean encryptUserId;
    private boolean isOffline;
    private boolean externalVerify;
    /**
     * 5 * 1024 * 1024 is 5,242,880, and no setter here changes it.
     */
    private int netDiskUploadSliceSize = 5 * 1024 * 1024;
    private String storeName;

    public FinStoreConfig(String sdkKey, String sdkSecret, String apiServer, String apmServer,
                          String apiPrefix, String fingerprint, String cryptType) {
        this(sdkKey, sdkSecret, apiServer, apmServer, apiPrefix, fingerprint, cryptType, false);
    }

    public FinStoreConfig(String sdkKey, String sdkSecret, String apiServer, String apmServer,
                          String apiPrefix, String fingerprint, String cryptType,
                          boolean encryptUserId) {
        this.sdkKey = sdkKey;
        this.sdkSecret = sdkSecret;
        this.apiServer = apiServer;
        this.apmServer = apmServer;
        this.apiPrefix = apiPrefix;
        this.fingerprint = fingerprint;
        this.cryptType = cryptType;
        this.encryptUserId = encryptUserId;
        // Since apiServer has no setter, the name stays in step with it. Equal servers give equal
        // names, so two configs for one server share their directories.
        this.storeName = md5(apiServer);
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, ...) reads the 16 digest bytes as a positive number, and %032x pads it
            // to 32 hex digits. Without padding, a digest starting with a zero byte would print
            // shorter.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Any failure, such as a missing MD5 provider, surfaces as an unchecked
            // IllegalStateException, so callers and the static field above need no try.
            throw new IllegalStateException(e);
        }
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public String getSdkSecret() {
        return sdkSecret;
    }

    public String getApiServer() {
        return apiServer;
    }

    public String getApiPrefix() {
        return apiPrefix;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getCryptType() {
        return cryptType;
    }

    public boolean getEncryptUserId() {
        return encryptUserId;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public void setOffline(boolean offline) {
        isOffline = offline;
    }

    public boolean getExternalVerify() {
        return externalVerify;
    }

    public void setExternalVerify(boolean externalVerify) {
        this.externalVerify = externalVerify;
    }

    public int getNetDiskUploadSliceSize() {
        return netDiskUploadSliceSize;
    }

    public String getStoreName() {
        return storeName;
    }
}
