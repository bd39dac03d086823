package com.syvonix.lib.applet.externallib.picker

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.syvonix.lib.applet.externallib.picker.provider.DoubleLinkageProvider
import com.syvonix.lib.applet.externallib.picker.provider.TripleLinkageProvider
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.externallib.wheel.adapter.WheelAdapter

/**
 * Two or three wheels side by side, where each wheel's items depend on the selection of the
 * wheels before it (as given by the provider). The third wheel shows only with a
 * TripleLinkageProvider.
 */
class LinkagePickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    val linkage1WheelView = WheelView(context)
    val linkage2WheelView = WheelView(context)
    val linkage3WheelView = WheelView(context)

    private var provider: DoubleLinkageProvider? = null
    private var resetSelectedPosition = true

    init {
        orientation = HORIZONTAL
        listOf(linkage1WheelView, linkage2WheelView, linkage3WheelView).forEach {
            addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        linkage1WheelView.setOnItemSelectedListener { _, _ -> relink(2) }
        linkage2WheelView.setOnItemSelectedListener { _, _ -> relink(3) }
    }

    private val wheels: List<WheelView>
        get() = listOf(linkage1WheelView, linkage2WheelView, linkage3WheelView)

    /**
     * Fills the wheels after the one that changed, from `from` (2 or 3) on.
     */
    private fun relink(from: Int) {
        val provider = provider ?: return
        if (from <= 2) {
            if (resetSelectedPosition) linkage2WheelView.setSelectedPosition(0)
            linkage2WheelView.setData(provider.provideSecondLevel(linkage1WheelView))
        }
        if (provider is TripleLinkageProvider) {
            if (resetSelectedPosition) linkage3WheelView.setSelectedPosition(0)
            linkage3WheelView.setData(provider.provideThirdLevel(linkage1WheelView, linkage2WheelView))
        }
    }

    /**
     * Whether the later wheels go back to their first item when an earlier wheel changes (else
     * they keep their position where they can).
     */
    fun setResetSelectedPosition(reset: Boolean) {
        resetSelectedPosition = reset
    }

    fun setData(firstLevel: List<Any>, provider: DoubleLinkageProvider) {
        this.provider = provider
        linkage3WheelView.visibility = if (provider is TripleLinkageProvider) View.VISIBLE else View.GONE
        linkage1WheelView.setData(firstLevel)
        relink(2)
    }

    fun getLinkage1SelectedItem(): Any? = linkage1WheelView.selectedItem

    fun getLinkage2SelectedItem(): Any? = linkage2WheelView.selectedItem

    fun getLinkage3SelectedItem(): Any? = linkage3WheelView.selectedItem

    fun setSelectedPositions(first: Int, second: Int, third: Int) {
        linkage1WheelView.setSelectedPosition(first)
        relink(2)
        linkage2WheelView.setSelectedPosition(second)
        relink(3)
        linkage3WheelView.setSelectedPosition(third)
    }

    /**
     * Selects the items whose shown text is first and second (a wheel without such an item keeps
     * its position). With relink the later wheels are filled for the new selection.
     */
    fun selectPositions(first: String, second: String, relink: Boolean) {
        positionOf(linkage1WheelView, first)?.let { linkage1WheelView.setSelectedPosition(it) }
        if (relink) relink(2)
        positionOf(linkage2WheelView, second)?.let { linkage2WheelView.setSelectedPosition(it) }
        if (relink) relink(3)
    }

    private fun positionOf(wheel: WheelView, text: String): Int? {
        for (i in 0 until wheel.getItemCount()) {
            if (wheel.getItemText(wheel.itemAt(i)) == text) return i
        }
        return null
    }

    fun setTextFormatter(formatter: WheelAdapter<*>) = wheels.forEach { it.setTextFormatter(formatter) }

    fun setAutoFitTextSize(autoFit: Boolean) = wheels.forEach { it.setAutoFitTextSize(autoFit) }

    fun setVisibleItems(count: Int) = wheels.forEach { it.setVisibleItems(count) }

    fun setTextSize(size: Float) = wheels.forEach { it.setTextSize(size) }

    fun setCurved(curved: Boolean) = wheels.forEach { it.setCurved(curved) }

    fun setSelectedTextColorRes(colorRes: Int) =
        wheels.forEach { it.setSelectedTextColor(context.getColor(colorRes)) }

    fun setNormalTextColorRes(colorRes: Int) =
        wheels.forEach { it.setNormalTextColor(context.getColor(colorRes)) }

    fun setShowDivider(show: Boolean) = wheels.forEach { it.setShowDivider(show) }

    fun setDividerColorRes(colorRes: Int) =
        wheels.forEach { it.setDividerColor(context.getColor(colorRes)) }

    fun setDividerHeight(height: Float) = wheels.forEach { it.setDividerHeight(height) }

    fun setLineSpacing(spacing: Float) = wheels.forEach { it.setLineSpacing(spacing) }
}
