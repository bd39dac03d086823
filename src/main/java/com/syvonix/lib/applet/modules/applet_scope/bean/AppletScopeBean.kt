package com.syvonix.lib.applet.modules.applet_scope.bean

/**
 * One scope (a permission an applet asks the user for) and what the user decided for it.
 */
class AppletScopeBean(val scope: String, var status: Status = Status.UNSET) {

    enum class Status { UNSET, ALLOW, DISALLOW }

    /**
     * Location allowed by the foreground and background scopes together.
     */
    enum class CombineLocationStatus {
        DISALLOW, ALLOW_WHEN_USING, ALLOW_ALWAYS;

        val isAtLeastAllowWhenUsing: Boolean get() = this != DISALLOW
    }

    val isAllow: Boolean get() = status == Status.ALLOW

    val isDisallow: Boolean get() = status == Status.DISALLOW

    val isLocationScope: Boolean get() = scope == SCOPE_USER_LOCATION

    val isLocationBackgroundScope: Boolean get() = scope == SCOPE_USER_LOCATION_BACKGROUND

    companion object {
        const val SCOPE_USER_LOCATION = "scope.userLocation"
        const val SCOPE_USER_LOCATION_BACKGROUND = "scope.userLocationBackground"

        /** Every scope an applet may request, in the order the settings page lists them. */
        @JvmField
        val ALL_SCOPE_LIST = listOf(
            "scope.userInfo",
            SCOPE_USER_LOCATION,
            SCOPE_USER_LOCATION_BACKGROUND,
            "scope.record",
            "scope.camera",
            "scope.writePhotosAlbum",
            "scope.bluetooth",
            "scope.addPhoneContact",
            "scope.addPhoneCalendar",
            "scope.getPhoneNumber"
        )

        /** Scopes the SDK answers itself; their state is never stored from a dialog. */
        @JvmField
        val INTERNAL_SCOPE_LIST = listOf("scope.userInfo", "scope.getPhoneNumber")

        /** The privacy setting's permissionId of a scope: the name after "scope.". */
        @JvmStatic
        fun scopeToPermissionId(scope: String): String = scope.removePrefix("scope.")

        @JvmStatic
        fun getCombineLocationScopeStatus(list: List<AppletScopeBean>): CombineLocationStatus {
            val background = list.find { it.isLocationBackgroundScope }
            val foreground = list.find { it.isLocationScope }
            return when {
                background?.isAllow == true -> CombineLocationStatus.ALLOW_ALWAYS
                foreground?.isAllow == true -> CombineLocationStatus.ALLOW_WHEN_USING
                else -> CombineLocationStatus.DISALLOW
            }
        }
    }
}
