/*
 * Declares the Retrofit service through which the applet runtime calls the store backend's
 * runtime, feedback, favorite, subscription, upload and privacy endpoints. Each method sends the
 * SDK configuration in the fin-applet-store-config-json header. Many methods also add timestamp,
 * uuid and sign query values whose defaults are derived from the arguments before them, so callers
 * usually pass only the business values. Several endpoints are declared twice on one path, once
 * decoding the data wrapped in EncryptInfo and once plain, and the caller picks the pair member.
 * The interface holds no state, and each method only builds a Call that the caller must execute or
 * enqueue.
 */
package com.syvonix.lib.applet.store.api

import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import com.syvonix.lib.applet.utils.SignUtils
import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateChangeResp
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateResp
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.netdisk.NetDiskOldUploadResponse
import com.syvonix.lib.applet.netdisk.NetDiskUploadResponse
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.AppletTemplateAuthReq
import com.syvonix.lib.applet.rest.model.AppletTemplateListResp
import com.syvonix.lib.applet.rest.model.AppletTraceReportReq
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FeedbackReq
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReq
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.rest.model.LicenseConfigCipherText
import com.syvonix.lib.applet.rest.model.PrivacyDoc
import com.syvonix.lib.applet.rest.model.PrivacyInfoRest
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.rest.model.UserCryptoKeyReq
import com.syvonix.lib.applet.rest.model.UserCryptoKeyResp
import com.syvonix.lib.applet.sdk.model.FetchBindAppletResponse
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.utils.MD5Utils
import java.util.UUID

/**
 * Kotlin evaluates default arguments on the caller's side, left to right, so by the time
 * Retrofit's proxy sees a call, each sign default has already been computed from the exact
 * timestamp, uuid and business values that go out in the query. A default may only read parameters
 * declared before it, so moving sign above a value it reads would not compile. Passing an explicit
 * sign breaks that link, because later overrides of timestamp or uuid are then no longer reflected
 * in it.
 */
interface AppStoreApi {

    /**
     * Carries only the config header and a JSON body, with no timestamp, uuid or sign query, so
     * this request is identified only by the header and AppletTraceReportReq.
     */
    @POST("runtime/web/replay/report")
    fun reportWebReplay(@Header("fin-applet-store-config-json") sdkConfig: String,
                        @Body request: AppletTraceReportReq): Call<ApiResponse<Any>>

    /**
     * A POST with no body, so the server sees only the header and three query values. The
     * timestamp default is Unix time in whole seconds because integer division truncates, e.g.
     * 1234567 ms gives 1234. The sign covers just the timestamp and uuid entries, and a fresh
     * random uuid is drawn on each call unless the caller supplies one.
     */
    @POST("runtime/api/proof")
    fun getLicenseQPS(@Header("fin-applet-store-config-json") sdkConfig: String,
                      @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
                      @Query("uuid")  uuid: String = UUID.randomUUID().toString(),
                      @Query("sign")  sign: String = SignUtils.sign(sdkConfig, arrayOf("timestamp=$timestamp","uuid=$uuid"))
                       ): Call<ApiResponse<String>>

    @GET("runtime/search/app")
    fun searchApplets(@Header("fin-applet-store-config-json") sdkConfig: String,
                        @Query("searchText") searchText: String,
                        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
                        @Query("uuid")  uuid: String = UUID.randomUUID().toString(),
                        @Query("sign")  sign: String = SignUtils.sign(sdkConfig, arrayOf("searchText=$searchText","timestamp=$timestamp","uuid=$uuid"))
    ): Call<ApiResponse<SearchAppletResponse>>

    /**
     * deviceId is the only nullable value that feeds a sign here. When it is null, Retrofit leaves
     * the deviceId query out and listOfNotNull drops its entry, so query and sign stay in step.
     * For example, null gives [isSign=0, timestamp=…, uuid=…], and "d1" gives [deviceId=d1,
     * isSign=0, timestamp=…, uuid=…]. isSign defaults to 0 and is signed like any other value.
     */
    @GET("runtime/control/config-info")
    fun getLicenseConfig(@Header("fin-applet-store-config-json") sdkConfig: String,
                         @Query("deviceId") deviceId: String?,
                         @Query("isSign") isSign: Int = 0,
                         @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
                         @Query("uuid")  uuid: String = UUID.randomUUID().toString(),
                         @Query("sign")  sign: String = SignUtils.sign(sdkConfig, listOfNotNull(deviceId?.let { "deviceId=$deviceId" }, "isSign=$isSign", "timestamp=$timestamp","uuid=$uuid").toTypedArray())
    ): Call<ApiResponse<LicenseConfigCipherText>>

    /**
     * 查询已关联的小程序列表
     */
    @GET("runtime/sdk/mini-apps/list")
    fun getBindApplets(@Header("fin-applet-store-config-json") sdkConfig: String,
                       @Query("appClass") appClass: String,
                       @Query("appStatus") appStatus: Int,
                       @Query("isForbiddden") isForbidden: Boolean,
                       @Query("pageNo") pageNo: Int,
                       @Query("pageSize") pageSize: Int,
                       @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
                       @Query("uuid")  uuid: String = UUID.randomUUID().toString(),
                       @Query("sign")  sign: String = SignUtils.sign(sdkConfig, arrayOf("appClass=$appClass", "appStatus=$appStatus", "isForbiddden=$isForbidden", "pageNo=$pageNo", "pageSize=$pageSize", "timestamp=$timestamp", "uuid=$uuid"))
    ): Call<ApiResponse<FetchBindAppletResponse>>

    /**
     * 查找卡片所属小程序信息
     */
    @GET("runtime/qrcode/app")
    fun parseAppletInfoFromWXQrCode(@Header("fin-applet-store-config-json") sdkConfig: String,
                                    @Query("qrcode") qrcode: String,
                                    @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
                                    @Query("uuid")  uuid: String = UUID.randomUUID().toString(),
                                    @Query("sign")  sign: String = SignUtils.sign(sdkConfig, arrayOf("qrcode=$qrcode", "timestamp=$timestamp","uuid=$uuid"))
    ): Call<ApiResponse<ParsedAppletInfo>>

    /**
     * @param sequence 小程序包版本号
     */
    @GET("runtime/app/{appId}/{version}")
    fun getAppletInfo(@Header("fin-applet-store-config-json") sdkConfig: String,
                      @Header("mop-device-id") deviceId: String,
                      @Path(value = "appId") appletId: String,
                      @Path(value = "version") sequence: Int,
                      @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
                      @Query("uuid")  uuid: String = UUID.randomUUID().toString(),
                      @Query("sign")  sign: String = SignUtils.sign(sdkConfig, arrayOf("timestamp=$timestamp","uuid=$uuid"))
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * 查找异常上报的配置数据
     */
    @GET("runtime/data-report/config")
    fun getReportConfig(@Header("fin-applet-store-config-json") sdkConfig: String,
                        @Query("deviceUuid") deviceId: String,
                        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
                        @Query("uuid")  uuid: String = UUID.randomUUID().toString(),
                        @Query("sign")  sign: String = SignUtils.sign(sdkConfig, arrayOf("deviceUuid=$deviceId", "timestamp=$timestamp","uuid=$uuid"))
    ): Call<ApiResponse<ReportConfig>>

    /**
     * Sends applet lookup data as a POST body instead of signed query values, with the device id,
     * hashcode and qrcode sign as headers. The data is decoded as EncryptInfo around FinStoreApp,
     * so the caller must unwrap that envelope. getAppInfoPlain shares this exact request shape, so
     * choosing between the two changes only how the response JSON is mapped.
     */
    @POST("runtime/build/app-info")
    fun getAppInfo(@Header("fin-applet-store-config-json") sdkConfig: String,
                   @Header("mop-device-id") deviceId: String,
                   @Header("hashcode") hashcode: String,
                   @Header("mop-qrcode-sign") qrcodeSign: String,
                   @Body request: AppletInfoReq): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * Same path, four headers and body as getAppInfo; only the declared result differs, with
     * FinStoreApp read straight from ApiResponse's data. A change to headers or body type has to
     * be made in both methods for them to stay interchangeable on the request side.
     */
    @POST("runtime/build/app-info")
    fun getAppInfoPlain(@Header("fin-applet-store-config-json") sdkConfig: String,
                   @Header("mop-device-id") deviceId: String,
                   @Header("hashcode") hashcode: String,
                   @Header("mop-qrcode-sign") qrcodeSign: String,
                   @Body request: AppletInfoReq): Call<ApiResponse<FinStoreApp>>

    /**
     * 检查框架版本
     */
    @GET("runtime/latest-basic-pack")
    fun getLatestFrameworkInfo(@Header("fin-applet-store-config-json") sdkConfig: String,
                               @Header("mop-basic-pack-version") basicPackVersion: String,
                               @Header("organId") organId: String,
                               @Query("sdkPlat")  sdkPlat: String = "Android",
                               @Query("sdkVer")  sdkVer: String,
                               @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
                               @Query("uuid")  uuid: String = UUID.randomUUID().toString(),
                               @Query("sign")  sign: String = SignUtils.sign(sdkConfig, arrayOf("sdkPlat="+sdkPlat, "sdkVer=$sdkVer","timestamp=$timestamp","uuid=$uuid"))
    ): Call<ApiResponse<FrameworkInfo>>

    /**
     * Shares path, headers, the "Android" default for sdkPlat and the sign composition with
     * getLatestFrameworkInfo, so the two requests are identical; only the data is read as
     * EncryptInfo around FrameworkInfo. basicPackVersion and organId travel as headers outside the
     * sign, while sdkPlat is signed, so overriding it to "X" yields the entry sdkPlat=X.
     */
    @GET("runtime/latest-basic-pack")
    fun getLatestFrameworkInfoV2(@Header("fin-applet-store-config-json") sdkConfig: String,
                               @Header("mop-basic-pack-version") basicPackVersion: String,
                               @Header("organId") organId: String,
                               @Query("sdkPlat")  sdkPlat: String = "Android",
                               @Query("sdkVer")  sdkVer: String,
                               @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
                               @Query("uuid")  uuid: String = UUID.randomUUID().toString(),
                               @Query("sign")  sign: String = SignUtils.sign(sdkConfig, arrayOf("sdkPlat="+sdkPlat, "sdkVer=$sdkVer","timestamp=$timestamp","uuid=$uuid"))
    ): Call<ApiResponse<EncryptInfo<FrameworkInfo>>>

    /**
     * Batch gray-release lookup. The body carries the request, and the device id header goes with
     * the config header, with no sign query. The data is EncryptInfo around
     * GrayAppletVersionBatchResp; the Plain method below sends the same request and reads it
     * unwrapped.
     */
    @POST("runtime/gray-release/batch/app")
    fun getGrayAppletVersionBatch(@Header("fin-applet-store-config-json") sdkConfig: String,
                                  @Header("mop-device-id") deviceId: String,
                                  @Body request: GrayAppletVersionBatchReq): Call<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>

    /**
     * Plain twin of getGrayAppletVersionBatch with identical path, headers and body type, so a
     * caller can switch between the two by choosing only how the response is decoded.
     */
    @POST("runtime/gray-release/batch/app")
    fun getGrayAppletVersionBatchPlain(@Header("fin-applet-store-config-json") sdkConfig: String,
                                  @Header("mop-device-id") deviceId: String,
                                  @Body request: GrayAppletVersionBatchReq): Call<ApiResponse<GrayAppletVersionBatchResp>>

    /**
     * Single-applet gray-release lookup. Unlike the batch call it adds a hashcode header, and
     * unlike getAppInfo it sends no qrcode sign header. The unwrapped data is FinStoreApp, the
     * same model that getAppInfo and getAppletInfo return, so one handling path can serve all
     * three.
     */
    @POST("runtime/gray-release/app")
    fun getGrayAppletVersion(@Header("fin-applet-store-config-json") sdkConfig: String,
                             @Header("mop-device-id") deviceId: String,
                             @Header("hashcode") hashcode: String,
                             @Body request: GrayAppletVersionReq): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * Plain counterpart of getGrayAppletVersion with the same three headers and body; its data is
     * decoded directly as FinStoreApp.
     */
    @POST("runtime/gray-release/app")
    fun getGrayAppletVersionPlain(@Header("fin-applet-store-config-json") sdkConfig: String,
                            @Header("mop-device-id") deviceId: String,
                            @Header("hashcode") hashcode: String,
                            @Body request: GrayAppletVersionReq): Call<ApiResponse<FinStoreApp>>

    /**
     * Looks up version info from an AppletInfoVersionReq body, sent with only the config and
     * device id headers. No plain variant is declared for this path, so its result is always typed
     * as EncryptInfo and needs unwrapping.
     */
    @POST("runtime/app/version/info")
    fun getAppVersionInfo(@Header("fin-applet-store-config-json") sdkConfig: String,
                          @Header("mop-device-id") deviceId: String,
                          @Body request: AppletInfoVersionReq): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * fileCount, index and originId are signed together with timestamp and uuid, while the
     * multipart file itself is not an entry in the sign, so the signature covers the query
     * metadata but not the uploaded bytes. The timestamp default is in seconds, as in the other
     * runtime calls.
     */
    @Multipart
    @POST("runtime/app/file/upload")
    fun uploadFile(@Header("fin-applet-store-config-json") sdkConfig: String,
    @Query("fileCount") fileCount: Int,
                   @Query("index") index: Int,
                   @Query("originId") originId: String,
                   @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
                   @Query("uuid")  uuid: String = UUID.randomUUID().toString(),
                   @Query("sign")  sign: String = SignUtils.sign(sdkConfig, arrayOf("fileCount=$fileCount","index=$index","originId=$originId","timestamp=$timestamp","uuid=$uuid")),
                   @Part file: MultipartBody.Part
    ): Call<ApiResponse<NetDiskUploadResponse>>

    /**
     * Unlike the runtime endpoints, this one signs with an uppercase MD5 of
     * "nonce=…&timestamp=…&apiKey=…" instead of SignUtils. sdkConfig is not part of that hash. The
     * timestamp here is in milliseconds, not seconds. As in uploadFile, file must be passed by
     * name if the defaults are to be used.
     */
    @Multipart
    @POST("netDiskProxy/needCheckAuth/self")
    fun uploadFileOld(@Header("fin-applet-store-config-json") sdkConfig: String,
                      @Query("nonce") nonce: String = UUID.randomUUID().toString(),
                      @Query("timestamp") timestamp: Long = System.currentTimeMillis(),
                      @Query("sign") sign: String =
                          MD5Utils.md5("nonce=${nonce}&timestamp=${timestamp}&apiKey=YOUR_API_KEY").toUpperCase(),
                      @Part file: MultipartBody.Part
    ): Call<ApiResponse<NetDiskOldUploadResponse>>

    /**
     * Posts a DomainCrtReq with only the config header and no sign query. The data is declared as
     * a bare String inside ApiResponse, so any further parsing is left to the caller.
     */
    @POST("runtime/domain/crt")
    fun getDomainCrt(@Header("fin-applet-store-config-json") sdkConfig: String,
                     @Body request: DomainCrtReq): Call<ApiResponse<String>>

    /**
     * The Content-Encoding header is supplied by the caller and sent as given. Retrofit does not
     * compress the body on its own, so the header only declares an encoding, and producing it is
     * left to whatever serializes PrivateReportReq. Retrofit ignores parameter order, which lets
     * the header follow the body. The response reuses ReportConfig, the model returned by
     * getReportConfig.
     */
    @POST("runtime/data-report/apm/private")
    fun reportPrivateApm(@Header("fin-applet-store-config-json") sdkConfig: String,
                         @Body request: PrivateReportReq,
                         @Header("Content-Encoding") contentEncoding: String): Call<ApiResponse<ReportConfig>>

    /**
     * Requests the latest user key through a UserCryptoKeyReq body. Like the other body-based
     * POSTs it sends only the config header and no signed query values, and the data is decoded as
     * UserCryptoKeyResp.
     */
    @POST("runtime/crypto/get-latest-user-key")
    fun getLatestUserCryptoKey(@Header("fin-applet-store-config-json") sdkConfig: String,
                               @Body request: UserCryptoKeyReq): Call<ApiResponse<UserCryptoKeyResp>>

    /**
     * Signs through SignUtils.signContent with a preformed "nonce=…&timestamp=…&apiKey=…" string
     * instead of a list of entries. The timestamp is in milliseconds. The nonce and timestamp
     * named in that string are the same query values sent with the request, so overriding either
     * one while keeping the default sign keeps them consistent. The favorite and subscription
     * endpoints that follow also send millisecond timestamps, while their entries stay in
     * ascending key order, as in the other signed calls.
     */
    @POST("mop-feedback-svr/data")
    fun submitFeedback(@Header("fin-applet-store-config-json") sdkConfig: String,
                       @Body request: FeedbackReq,
                       @Query("timestamp") timestamp: Long = System.currentTimeMillis(),
                       @Query("nonce") nonce: String = UUID.randomUUID().toString(),
                       @Query("sign") sign: String = SignUtils.signContent(sdkConfig, "nonce=${nonce}&timestamp=${timestamp}&apiKey=YOUR_API_KEY")
    ): Call<ApiResponse<Any>>

    /**
     * 查验用户是否有对应卡片小程序收藏
     */
    @GET("runtime/favorite/state") fun newAppletFavoriteState(@Header("fin-applet-store-config-json") sdkConfig: String,
                              @Query("appId") appletId: String,
                              @Query("currentUserId") userId: String,
                              @Query("encryptedUserId") encryptedUserId: String,
                              @Query("timestamp") timestamp: Long = System.currentTimeMillis(),
                              @Query("uuid")  uuid: String = UUID.randomUUID().toString(),
                              @Query("sign")  sign: String = SignUtils.sign(sdkConfig, arrayOf("appId=$appletId","currentUserId=$userId","encryptedUserId=$encryptedUserId","timestamp=$timestamp","uuid=$uuid"))
    ): Call<ApiResponse<AppletFavoriteStateResp>>

    /**
     * 卡片小程序模板收藏
     */
    @POST("runtime/favorite/add")
    fun addFavorite(@Header("fin-applet-store-config-json") sdkConfig: String,
                           @Body request: AppletFavoriteStateChangeReq): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    /**
     * 卡片小程序模板取消收藏
     */
    @POST("runtime/favorite/del")
    fun deleteFavorite(@Header("fin-applet-store-config-json") sdkConfig: String,
                              @Body request: AppletFavoriteStateChangeReq): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    /**
     * 查询指定用户收藏的卡片小程序列表
     */
    @GET("runtime/favorite/list") fun newFavoriteAppletList(
                            @Header("fin-applet-store-config-json") sdkConfig: String,
                            @Query("currentUserId") userId: String,
                            @Query("encryptedUserId") encryptedUserId: String,
                            @Query("pageNo") pageNo: Int,
                            @Query("pageSize") pageSize: Int,
                            @Query("timestamp") timestamp: Long = System.currentTimeMillis(),
                            @Query("uuid")  uuid: String = UUID.randomUUID().toString(),
                            @Query("sign")  sign: String = SignUtils.sign(
        sdkConfig,
        arrayOf(
            "currentUserId=$userId",
            "encryptedUserId=$encryptedUserId",
            "pageNo=$pageNo",
            "pageSize=$pageSize",
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    )): Call<ApiResponse<FavoriteAppletListResp>>

    /**
     * 查找指定UserId的Templates的ID和状态
     */
    @GET("runtime/messages/subscriptions") fun getUserTemplatesList(@Header("fin-applet-store-config-json") sdkConfig: String,
                                                                    @Query("miniAppId") appletId: String,
                                                                    @Query("userId") userId: String,
                                                                    @Query("timestamp") timestamp: Long = System.currentTimeMillis(),
                                                                    @Query("uuid")  uuid: String = UUID.randomUUID().toString(),
                                                                    @Query("sign")  sign: String = SignUtils.sign(sdkConfig, arrayOf(
"miniAppId=$appletId","timestamp=$timestamp",
                                                                                                       "userId=$userId",
                                                                                                       "uuid=$uuid"))
    ): Call<ApiResponse<AppletTemplateListResp>>

    /**
     * 查找用户订阅卡片小程序所有的template
     */
    @GET("runtime/messages/subscription-dialog") fun getTemplatesInfo(@Header("fin-applet-store-config-json") sdkConfig: String,
                                                                      @Query("miniAppId") appletId: String,
                                                                      @Query("userId") userId: String,
                                                                      @Query("templateIds") templateIds: String,
                                                                      @Query("timestamp") timestamp: Long = System.currentTimeMillis(),
                                                                      @Query("uuid")  uuid: String = UUID.randomUUID().toString(),
                                                                      @Query("sign")  sign: String = SignUtils.sign(sdkConfig, arrayOf(
                                                                          "miniAppId=$appletId",
                                                                          "templateIds=$templateIds",
                                                                          "timestamp=$timestamp",
                                                                          "userId=$userId",
                                                                          "uuid=$uuid"))
    ): Call<ApiResponse<AppletTemplateListResp>>

    /**
     * 卡片小程序消息订阅
     */
    @POST("runtime/messages/subscribe") fun subscribeMessages(@Header("fin-applet-store-config-json") sdkConfig: String,
                                                              @Body request: AppletTemplateAuthReq): Call<ApiResponse<Map<String, Int>>>

    /**
     * 卡片小程序模板收藏
     */
    @POST("finclip-app-ext-svr/favorite/add")
    fun addFavoriteExt(@Header("fin-applet-store-config-json") sdkConfig: String,
                       @Body request: AppletFavoriteStateChangeReq): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    /**
     * 卡片小程序模板取消收藏
     */
    @POST("finclip-app-ext-svr/favorite/del")
    fun deleteFavoriteExt(@Header("fin-applet-store-config-json") sdkConfig: String,
                          @Body request: AppletFavoriteStateChangeReq): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    /**
     * 查询指定用户收藏的卡片小程序
     */
    @GET("finclip-app-ext-svr/favorite/list") fun getFavoriteAppletListExt(
        @Header("fin-applet-store-config-json") sdkConfig: String,
        @Query("currentUserId") userId: String,
        @Query("encryptedUserId") encryptedUserId: String,
        @Query("pageNo") pageNo: Int?,
        @Query("pageSize") pageSize: Int?,
    ): Call<ApiResponse<FavoriteAppletListResp>>

    /**
     * 查验用户是否有对应卡片小程序收藏
     */
    @GET("finclip-app-ext-svr/favorite/state")
    fun getFavoriteStateExt(@Header("fin-applet-store-config-json") sdkConfig: String,
                            @Query("appId") appletId: String,
                            @Query("currentUserId") userId: String,
                            @Query("encryptedUserId") encryptedUserId: String
    ): Call<ApiResponse<AppletFavoriteStateResp>>

    //region====隐私接口==========

    /**
     * 查询小程序隐私授权状态
     */
    @GET("runtime/privacy/setting/get/{appId}")
    fun getAppletPrivacy(@Header("fin-applet-store-config-json") sdkConfig: String,
                         @Path(value = "appId") appletId: String,
                         @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
                         @Query("uuid")  uuid: String = UUID.randomUUID().toString(),
                         @Query("sign")  sign: String = SignUtils.sign(sdkConfig, arrayOf("timestamp=$timestamp", "uuid=$uuid"))
    ): Call<ApiResponse<PrivacySetting>>

    /**
     * 隐私文档信息获取
     */
    @GET("runtime/privacy/doc/get/{appId}")
    fun getAppletPrivacyDoc(@Header("fin-applet-store-config-json") sdkConfig: String,
                            @Path(value = "appId") appletId: String,
                            @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
                            @Query("uuid")  uuid: String = UUID.randomUUID().toString(),
                            @Query("sign")  sign: String = SignUtils.sign(sdkConfig, arrayOf("timestamp=$timestamp", "uuid=$uuid"))
    ): Call<ApiResponse<PrivacyDoc>>

    /**
     * 隐私信息获取
     */
    @GET("runtime/privacy/info/get/{appId}")
    fun getAppletPrivacyInfo(@Header("fin-applet-store-config-json") sdkConfig: String,
                             @Path(value = "appId") appletId: String,
                             @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
                             @Query("uuid")  uuid: String = UUID.randomUUID().toString(),
                             @Query("sign")  sign: String = SignUtils.sign(sdkConfig, arrayOf("timestamp=$timestamp", "uuid=$uuid"))
    ): Call<ApiResponse<PrivacyInfoRest>>

    //endregion
}
