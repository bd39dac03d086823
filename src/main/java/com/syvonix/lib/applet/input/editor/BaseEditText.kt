package com.syvonix.lib.applet.input.editor

import android.content.Context
import android.widget.EditText

/**
 * The EditText the page's native input and textarea editors are built on.
 */
@Suppress("AppCompatCustomView")
open class BaseEditText(context: Context) : EditText(context)
