/*
 * A Dialog built only through Builder, which collects menu items, a listener, an optional custom
 * view and the right-edge flag before create or show. The constructor shows the custom view if one
 * is set, else a vertical list of the visible menu items. It then sizes and places the window and
 * forwards show and dismiss to the listener. dismissEvent records whether choosing an item caused
 * the dismissal.
 */
package com.syvonix.lib.applet.externallib.bottomsheet

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem

/**
 * A dialog sliding in at the bottom (or the right edge) of the screen, showing either a list of
 * menu items or a custom view.
 */
class BottomSheet private constructor(context: Context, style: Int, private val builder: Builder) : Dialog(context, style) {

    companion object {
        const val DISMISS_EVENT_MANUAL = 0
        /**
         * Passed to onSheetDismissed: 0 for any dismissal other than choosing an item, and 1 after
         * a row tap.
         */
        const val DISMISS_EVENT_ITEM_SELECTED = 1
    }

    private var dismissEvent = DISMISS_EVENT_MANUAL

    init {
        setCanceledOnTouchOutside(true)
        // A view set on the builder replaces the menu entirely, and menuItems is then not used.
        setContentView(builder.view ?: createMenuView(context))
        window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // At the right edge the window takes the full height and wraps its width; at the
            // bottom it takes the full width and wraps its height.
            if (builder.right) {
                setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setGravity(Gravity.END)
            } else {
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setGravity(Gravity.BOTTOM)
            }
        }
        setOnShowListener { builder.listener?.onSheetShown(this, null) }
        setOnDismissListener { builder.listener?.onSheetDismissed(this, null, dismissEvent) }
    }

    private fun createMenuView(context: Context): View {
        val density = context.resources.displayMetrics.density
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.setBackgroundColor(Color.WHITE)
        // Hidden items get no row. Disabled items get a row that does not respond to clicks.
        builder.menuItems.filter { it.isVisible }.forEach { item ->
            val row = TextView(context)
            row.text = item.title
            row.textSize = 16f
            row.gravity = Gravity.CENTER
            row.isEnabled = item.isEnabled
            row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null)
            // 14 dp of vertical padding in pixels; at density 2.0 that is 28 px above and below.
            row.setPadding(0, (14 * density).toInt(), 0, (14 * density).toInt())
            // The item's own click listener runs first, then the sheet listener, then the sheet
            // closes.
            row.setOnClickListener {
                (item as? BottomSheetMenuItem)?.invokeClickListener()
                builder.listener?.onSheetItemSelected(this, item, null)
                // Set before dismiss so the dismiss listener reports DISMISS_EVENT_ITEM_SELECTED.
                dismissEvent = DISMISS_EVENT_ITEM_SELECTED
                dismiss()
            }
            layout.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        return layout
    }

    class Builder(private val context: Context, private val style: Int) {
        internal var menuItems: List<MenuItem> = emptyList()
        internal var listener: BottomSheetListener? = null
        internal var view: View? = null
        internal var right = false

        fun setMenuItems(items: List<MenuItem>) = apply { menuItems = items }

        fun setListener(listener: BottomSheetListener) = apply { this.listener = listener }

        fun setView(view: View) = apply { this.view = view }

        /** The sheet is a plain dialog that is never dragged, so there is nothing to turn off. */
        @Suppress("UNUSED_PARAMETER")
        fun enableDrag(enable: Boolean) = this

        /** Shows the sheet at the right edge instead of the bottom. */
        fun isRight(right: Boolean) = apply { this.right = right }

        /**
         * Each call builds a new dialog from the builder's current settings.
         */
        fun create(): BottomSheet = BottomSheet(context, style, this)

        fun show(): BottomSheet = create().also { it.show() }
    }
}
