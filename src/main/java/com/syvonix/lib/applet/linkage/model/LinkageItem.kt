package com.syvonix.lib.applet.linkage.model

/**
 * 联动数据对象
 */
class LinkageItem(
        val name: String,
        val subLevelList: MutableList<LinkageItem> = ArrayList(),
        var selectedIndex: Int = -1,
        var defaultIndex: Int = -1
)
