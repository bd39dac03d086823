/*
 * Builds explicit intents for SDK screens. createIntent copies typed extras into the intent, and
 * createIntentWithFlags then adds flags and hands the intent to a setter such as
 * IntentContextSetter.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/**
 * Keeps the intent inside the app of the context that starts it.
 */
internal class IntentContextSetter(private val context: Context) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.setPackage(context.packageName)
    }
}

internal fun <T> createIntent(context: Context, clazz: Class<out T>, vararg params: Pair<String, Any?>): Intent {
    val intent = Intent(context, clazz)
    // The order of the checks matters: String comes before CharSequence and Bundle before
    // Parcelable, so each value takes its most specific putExtra overload. A value of any
    // unsupported type throws.
    params.forEach { (key, value) ->
        when (value) {
            // A null value is stored as a null Serializable, so the key is present but reads back
            // as null.
            null -> intent.putExtra(key, null as Serializable?)
            is String -> intent.putExtra(key, value)
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            is Float -> intent.putExtra(key, value)
            is Double -> intent.putExtra(key, value)
            is CharSequence -> intent.putExtra(key, value)
            is Bundle -> intent.putExtra(key, value)
            is Parcelable -> intent.putExtra(key, value)
            is Serializable -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("Intent extra $key has wrong type ${value.javaClass.name}")
        }
    }
    return intent
}

internal fun createIntentWithFlags(intent: Intent, flags: Int, setter: (Intent) -> Unit): Intent {
    intent.addFlags(flags)
    setter(intent)
    return intent
}
