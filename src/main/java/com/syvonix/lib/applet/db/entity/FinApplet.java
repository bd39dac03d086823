/*
 * Holds an applet's stored record as public mutable fields, with no checks or defaults beyond
 * Java's. toFinAppInfo copies the record field by field into a new FinAppInfo, renaming several
 * fields, and isLocalInterfaceApplet reads requestType. apiUrl, finStoreName, numberUsed and
 * timeLastUsed are not copied.
 */
package com.syvonix.lib.applet.db.entity;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.rest.model.FrameworkInfo;
import com.syvonix.lib.applet.rest.model.Package;
import com.syvonix.lib.applet.rest.model.PackageConfig;
import com.syvonix.lib.applet.rest.model.WechatLoginInfo;
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest;

import java.util.List;
import java.util.Map;

/**
 * The local record of an applet: its store details, where its files are, and how often it was
 * used. Kept as JSON by the applet store.
 */
public class FinApplet {

    public String id;
    public String codeId;
    public String appletType;
    public String requestType;
    public String developer;
    /**
     * Boxed fields such as this one can be null, and toFinAppInfo passes that null on unchanged.
     */
    public Integer developerStatus;
    public String path;
    public String icon;
    public String description;
    public String coreDescription;
    public String name;
    public String thumbnail;
    public String version;
    public String versionDescription;
    public Integer sequence;
    public Boolean inGrayRelease;
    public String groupId;
    public String groupName;
    public Map<String, Object> info;
    public String frameworkVersion;
    public FrameworkInfo frameworkInfo;
    public String url;
    public String createdBy;
    public Long createdTime;
    public String fileMd5;
    public List<Package> packages;
    public PackageConfig packageConfig;
    public String ftpkgUrl;
    public String ftpkgSha256;
    public WechatLoginInfo wechatLoginInfo;
    public List<String> appTag;
    public Integer privacySettingType;
    public Integer projectType;
    public String preFetchUrl;
    public String backgroundFetchUrl;
    public Map<String, Object> extraData;
    /**
     * A primitive, so a record without it reads false. It reaches FinAppInfo through
     * setOfflineWeb, not through a field.
     */
    public boolean isOfflineWeb;
    /** The api server of the store the applet came from. */
    public String apiUrl;
    public String finStoreName;
    /**
     * Primitives, so they read 0 when absent from the record.
     */
    public int numberUsed;
    public long timeLastUsed;

    public boolean isLocalInterfaceApplet() {
        // Compares requestType with the enum constant's name, "LOCAL_INTERFACE". Calling equals on
        // the constant means a null requestType gives false and does not throw.
        return IFinAppletRequest.Type.LOCAL_INTERFACE.name().equals(requestType);
    }

    public FinAppInfo toFinAppInfo() {
        FinAppInfo info = new FinAppInfo();
        // Names change across the copy: id becomes appId, developer becomes userId, icon becomes
        // appAvatar, name becomes appTitle, inGrayRelease becomes grayVersion and fileMd5 becomes
        // md5.
        info.appId = id;
        info.codeId = codeId;
        info.appType = appletType;
        info.requestType = requestType;
        info.userId = developer;
        info.developerStatus = developerStatus;
        info.appPath = path;
        info.appAvatar = icon;
        info.appDescription = description;
        info.coreDescription = coreDescription;
        info.appTitle = name;
        info.appThumbnail = thumbnail;
        info.appVersion = version;
        info.appVersionDescription = versionDescription;
        info.sequence = sequence;
        info.grayVersion = inGrayRelease;
        info.groupId = groupId;
        info.groupName = groupName;
        // this.info is needed because the local variable info hides the field.
        info.info = this.info;
        info.frameworkVersion = frameworkVersion;
        info.frameworkInfo = frameworkInfo;
        info.url = url;
        info.createdBy = createdBy;
        info.createdTime = createdTime;
        info.md5 = fileMd5;
        // Lists and maps are assigned, not copied, so the FinAppInfo shares them with this record.
        info.packages = packages;
        info.packageConfig = packageConfig;
        info.ftpkgUrl = ftpkgUrl;
        info.ftpkgSha256 = ftpkgSha256;
        info.wechatLoginInfo = wechatLoginInfo;
        info.appTag = appTag;
        info.privacySettingType = privacySettingType;
        info.projectType = projectType;
        info.preFetchUrl = preFetchUrl;
        info.backgroundFetchUrl = backgroundFetchUrl;
        info.extraData = extraData;
        info.setOfflineWeb(isOfflineWeb);
        return info;
    }
}
