package com.syvonix.lib.applet.rest.cookiejar.persistence

import android.content.Context

/**
 * The applets' persisted cookies: one preferences file, each entry keyed by "appId|cookie name".
 * a() clears every applet's cookies, a(appId) one applet's.
 */
class b_2(context: Context) {

    private val preferences = context.getSharedPreferences("fin_applet_cookies", Context.MODE_PRIVATE)

    fun a() {
        preferences.edit().clear().apply()
    }

    fun a(appId: String) {
        val editor = preferences.edit()
        preferences.all.keys.filter { it.startsWith("$appId|") }.forEach { editor.remove(it) }
        editor.apply()
    }
}
