package com.syvonix.lib.applet.linkage.model

import D2.b_2

data class RegionModel(
        @b_2("n") val name: String = "",
        @b_2("pc") val postalCode: String = "",
        @b_2("ac") val areaCode: String = "",
        @b_2("c") val city: MutableList<City> = ArrayList()
) {
    /**
     * Rebuilds every City and each of its Areas, so the copy shares no model objects with this
     * one. Only the immutable String fields are reused.
     */
    fun deepCopy(): RegionModel {
        return RegionModel(name, postalCode, areaCode, city.mapTo(ArrayList()) { it.deepCopy() })
    }

    data class City(
            @b_2("n") val name: String = "",
            @b_2("pc") val postalCode: String = "",
            @b_2("ac") val areaCode: String = "",
            @b_2("a") val area: MutableList<Area> = ArrayList()
    ) {
        fun deepCopy(): City {
            return City(name, postalCode, areaCode, area.mapTo(ArrayList()) { it.deepCopy() })
        }

        data class Area(
                @b_2("n") val name: String = "",
                @b_2("pc") val postalCode: String = "",
                @b_2("ac") val areaCode: String = ""
        ) {
            fun deepCopy(): Area {
                return Area(name, postalCode, areaCode)
            }
        }
    }
}
