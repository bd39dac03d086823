/*
 * A Kotlin property delegate that reads and writes one key of a single app-wide preference file.
 * The runtime type of the default chooses the getter. The runtime type of the assigned value
 * chooses the putter, with anything other than strings, numbers and booleans going through Gson.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import com.google.gson.Gson
import java.lang.reflect.Type
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.javaType

/**
 * A property kept in the SDK's shared preferences under key. Strings, numbers and booleans are
 * stored as themselves, anything else as Gson JSON of the property's declared type.
 */
class PreferenceProperty<T>(
    context: Context,
    private val key: String,
    private val default: T
) : ReadWriteProperty<Any?, T> {

    /**
     * The application context keeps the delegate from holding an Activity. Every instance shares
     * the file NAME, so only the key separates properties.
     */
    private val preferences = context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = with(preferences) {
        // A null or non-primitive default reads the raw stored entry. An absent entry gives the
        // default. A String is returned as it is when the property is declared String and the text
        // isn't "null"; otherwise it is parsed as Gson JSON of the declared type. For example,
        // "[\"a\"]" read into a List<String> property gives listOf("a").
        when (default) {
            is String -> getString(key, default)
            is Long -> getLong(key, default)
            is Int -> getInt(key, default)
            is Float -> getFloat(key, default)
            is Boolean -> getBoolean(key, default)
            else -> when (val stored = all[key]) {
                null -> default
                is String -> if (property.returnType.classifier == String::class && stored != "null") stored
                    else Gson().fromJson<T>(stored, property.javaType()) ?: default
                else -> stored
            }
        } as T
    }

    /**
     * A null value falls into the last branch and is stored as the text "null", which getValue
     * turns back into the default.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = preferences.edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Long -> editor.putLong(key, value)
            is Int -> editor.putInt(key, value)
            is Float -> editor.putFloat(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> editor.putString(key, Gson().toJson(value))
        }
        editor.apply()
    }

    /**
     * KType.javaType is experimental in the standard library, hence the opt-in.
     */
    @OptIn(ExperimentalStdlibApi::class)
    private fun KProperty<*>.javaType(): Type = returnType.javaType

    private companion object {
        const val NAME = "fin_applet_preference_property"
    }
}
