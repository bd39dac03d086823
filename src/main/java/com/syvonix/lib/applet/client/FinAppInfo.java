/*
 * Collects one applet start in a single mutable object: store or record details in public fields,
 * start-request options partly behind getters and setters, and derived checks that read those
 * fields. The is... methods turn nullable boxed values and the store's api server into plain
 * booleans, with null counting as false. toFinApplet copies the applet's details into the
 * FinApplet record and leaves the start-request options behind. StartParams holds where the start
 * lands.
 */
package com.syvonix.lib.applet.client;

import com.google.gson.JsonObject;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.model.DebugInfo;
import com.syvonix.lib.applet.rest.model.FrameworkInfo;
import com.syvonix.lib.applet.rest.model.Package;
import com.syvonix.lib.applet.rest.model.PackageConfig;
import com.syvonix.lib.applet.rest.model.WechatLoginInfo;
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest;

import java.util.List;
import java.util.Map;

/**
 * Everything the runtime knows about one applet start: the applet's details (from the store or
 * the local record), the store it comes from and the options of the start request. Passed between
 * processes as JSON.
 */
public class FinAppInfo {

    public String appId;
    public String codeId;
    public String userId;
    /**
     * Boxed types here and below stay null when a value was never filled in, so reads must allow
     * for null, as isGame and isGrayVersion do.
     */
    public Integer developerStatus;
    public String appAvatar;
    public String appDescription;
    public String coreDescription;
    public String appTitle;
    public String appThumbnail;
    public String appVersion;
    public String appVersionDescription;
    public Integer sequence;
    public Boolean grayVersion;
    public String groupId;
    public String groupName;
    public Map<String, Object> info;
    public FrameworkInfo frameworkInfo;
    public String frameworkVersion;
    public String url;
    public String createdBy;
    public Long createdTime;
    public String md5;
    public List<Package> packages;
    public PackageConfig packageConfig;
    public String ftpkgUrl;
    public String ftpkgSha256;
    public String appType;
    public String appPath;
    public WechatLoginInfo wechatLoginInfo;
    public List<String> appTag;
    public Integer privacySettingType;
    public Integer projectType;
    public String preFetchUrl;
    public String backgroundFetchUrl;
    public FinStoreConfig finStoreConfig;
    public int from;
    public List<String> schemes;
    public String requestType;
    public Map<String, Object> extraData;
    public String fromAppId;
    public String appJson;
    public DebugInfo debugInfo;
    public Boolean enableAccessibility;
    /** Name of an {@link IFinAppletRequest.ReLaunchMode} constant. */
    public String reLaunchMode = IFinAppletRequest.ReLaunchMode.PARAMS_EXIST.name();
    public boolean pendingRecordAppletLaunch;
    private StartParams startParams;
    private boolean forceUpdate;
    private boolean offlineWeb;
    private boolean disableTbs;
    private boolean enableHoleRender;

    public StartParams getStartParams() {
        return startParams;
    }

    public void setStartParams(StartParams startParams) {
        this.startParams = startParams;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public boolean isOfflineWeb() {
        return offlineWeb;
    }

    public void setOfflineWeb(boolean offlineWeb) {
        this.offlineWeb = offlineWeb;
    }

    public boolean isDisableTbs() {
        return disableTbs;
    }

    public void setDisableTbs(boolean disableTbs) {
        this.disableTbs = disableTbs;
    }

    public boolean isEnableHoleRender() {
        return enableHoleRender;
    }

    public void setEnableHoleRender(boolean enableHoleRender) {
        this.enableHoleRender = enableHoleRender;
    }

    /** Game applets have project type 1. */
    public boolean isGame() {
        // The null check comes first because comparing a null Integer with 1 unboxes it and throws
        // a NullPointerException. A value of 1 gives true; 0 or 2 gives false.
        return projectType != null && projectType == 1;
    }

    public boolean isGrayVersion() {
        // Boolean.TRUE.equals(null) is false, so an unset flag reads as not gray.
        return Boolean.TRUE.equals(grayVersion);
    }

    public boolean isLazyLoading() {
        // False when there is no package config or when its lazy-loading value is not TRUE,
        // including null.
        return packageConfig != null && Boolean.TRUE.equals(packageConfig.isLazyLoading());
    }

    /** Started from local packages (the "localApplets" store). */
    public boolean isLocalApplet() {
        // The literal goes first so a null api server gives false instead of throwing. Such a
        // store's storeName equals FinStoreConfig.LOCAL_FIN_STORE_NAME_MD5, since both are the md5
        // of "localApplets".
        return finStoreConfig != null && "localApplets".equals(finStoreConfig.getApiServer());
    }

    /** Started from packages in the host's assets (the "localAssetsApplets" store). */
    public boolean isLocalAssetsApplet() {
        return finStoreConfig != null && "localAssetsApplets".equals(finStoreConfig.getApiServer());
    }

    /** Started through a local interface request, whose packages come from the host's handler. */
    public boolean isLocalInterfaceApplet() {
        // A null requestType simply gives false.
        return IFinAppletRequest.Type.LOCAL_INTERFACE.name().equals(requestType);
    }

    /** Not served by a store server: local, assets or local interface applets. */
    public boolean isOfflineApplet() {
        // A store's api server holds one value, so the first two checks exclude each other, but
        // either can hold together with a local interface request.
        return isLocalApplet() || isLocalAssetsApplet() || isLocalInterfaceApplet();
    }

    /** True once the applet's details (version) have been filled in from the store or record. */
    public boolean getHasAppletBasicInfo() {
        // An empty version counts as missing, like null.
        return appVersion != null && !appVersion.isEmpty();
    }

    /**
     * Field names change on the way: userId becomes developer, appAvatar becomes icon, md5 becomes
     * fileMd5 and grayVersion becomes inGrayRelease. Lists and maps such as packages, info and
     * extraData are handed over as the same objects, so changes made through either side are
     * shared.
     */
    public FinApplet toFinApplet() {
        FinApplet applet = new FinApplet();
        applet.id = appId;
        applet.codeId = codeId;
        applet.appletType = appType;
        applet.requestType = requestType;
        applet.developer = userId;
        applet.developerStatus = developerStatus;
        applet.path = appPath;
        applet.icon = appAvatar;
        applet.description = appDescription;
        applet.coreDescription = coreDescription;
        applet.name = appTitle;
        applet.thumbnail = appThumbnail;
        applet.version = appVersion;
        applet.versionDescription = appVersionDescription;
        applet.sequence = sequence;
        applet.inGrayRelease = grayVersion;
        applet.groupId = groupId;
        applet.groupName = groupName;
        applet.info = info;
        applet.frameworkVersion = frameworkVersion;
        applet.frameworkInfo = frameworkInfo;
        applet.url = url;
        applet.createdBy = createdBy;
        applet.createdTime = createdTime;
        applet.fileMd5 = md5;
        applet.packages = packages;
        applet.packageConfig = packageConfig;
        applet.ftpkgUrl = ftpkgUrl;
        applet.ftpkgSha256 = ftpkgSha256;
        applet.wechatLoginInfo = wechatLoginInfo;
        applet.appTag = appTag;
        applet.privacySettingType = privacySettingType;
        applet.projectType = projectType;
        applet.preFetchUrl = preFetchUrl;
        applet.backgroundFetchUrl = backgroundFetchUrl;
        applet.extraData = extraData;
        applet.isOfflineWeb = offlineWeb;
        // Without a store config, apiUrl and finStoreName are not set here.
        if (finStoreConfig != null) {
            applet.apiUrl = finStoreConfig.getApiServer();
            applet.finStoreName = finStoreConfig.getStoreName();
        }
        return applet;
    }

    /**
     * Where the applet starts: page path, its query string, the launch scene and the referrer
     * info passed on to the applet.
     */
    public static class StartParams {
        public String pageURL;
        public String launchParams;
        public String scene;
        public JsonObject referrerInfo;

        public StartParams(String pageURL, String launchParams, String scene, JsonObject referrerInfo) {
            this.pageURL = pageURL;
            this.launchParams = launchParams;
            this.scene = scene;
            this.referrerInfo = referrerInfo;
        }

        /**
         * Strings are shared since they cannot change. referrerInfo is deep-copied, so edits to
         * the copy's JSON do not reach this one, and null stays null.
         */
        public StartParams deepCopy() {
            return new StartParams(pageURL, launchParams, scene,
                    referrerInfo == null ? null : referrerInfo.deepCopy());
        }
    }
}
