/*
 * Deletes a shared-preferences file, or copies one file's entries into another as a migration.
 */
package com.syvonix.lib.applet.utils

import android.content.Context

object PreferenceHelper {

    fun delete(context: Context, name: String) {
        context.deleteSharedPreferences(name)
    }

    /**
     * Copies every entry of the preference file oldName into newName, keeping what newName holds
     * under other keys.
     */
    fun migrate(context: Context, oldName: String, newName: String) {
        // An empty or absent old file ends the call before newName is opened.
        val entries = context.getSharedPreferences(oldName, Context.MODE_PRIVATE).all
        if (entries.isEmpty()) {
            return
        }
        val editor = context.getSharedPreferences(newName, Context.MODE_PRIVATE).edit()
        // Each stored value type goes through its own putter, and a Set keeps only its String
        // members. Keys already in newName are overwritten, and oldName is left as it was.
        entries.forEach { (key, value) ->
            when (value) {
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
            }
        }
        // apply writes asynchronously, so the copy may reach disk after this call returns.
        editor.apply()
    }
}
