/*
 * Declares how a user profile is fetched for an applet and delivered as a JSONObject or an error
 * message, plus a factory that builds an implementation from a class name by reflection.
 */
package com.syvonix.lib.applet.modules.userprofile

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

interface IUserProfileHandler {

    fun getUserProfileWithAppletInfo(context: Context, appInfo: FinAppInfo, callback: UserProfileCallback)

    interface UserProfileCallback {
        fun onSuccess(json: JSONObject)
        fun onError(message: String)
    }

    companion object {
        private const val TAG: String = "IUserProfileHandler"
        fun getInstance(className: String?): IUserProfileHandler? {
            // The class needs a public no-argument constructor. Any failure, including a class
            // that does not implement this interface, is logged and yields null, and a null or
            // empty name also yields null without logging.
            return try {
                if (className.isNullOrEmpty()) {
                    null
                } else {
                    val clazz = Class.forName(className)
                    val obj = clazz.newInstance()
                    obj as IUserProfileHandler
                }
            } catch (e: Exception) {
                e.printStackTrace()
                FLog.e(TAG, "create IUserProfileHandler fail", e)
                null
            }
        }
    }
}
