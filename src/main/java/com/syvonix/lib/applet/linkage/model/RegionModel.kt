/*
 * Gson model for a three-level region tree of region, city and area, where each level has a name,
 * postal code and area code under short JSON keys. Every parameter has a default, so missing keys
 * deserialize to empty strings and empty lists.
 */
package com.syvonix.lib.applet.linkage.model

import com.google.gson.annotations.SerializedName

data class RegionModel(
        @SerializedName("n") val name: String = "",
        @SerializedName("pc") val postalCode: String = "",
        @SerializedName("ac") val areaCode: String = "",
        @SerializedName("c") val city: MutableList<City> = ArrayList()
) {
    /**
     * Each city and area is rebuilt into new ArrayLists, so the copy's lists can be changed
     * without touching the original. The immutable strings are shared.
     */
    fun deepCopy(): RegionModel {
        return RegionModel(name, postalCode, areaCode, city.mapTo(ArrayList()) { it.deepCopy() })
    }

    data class City(
            @SerializedName("n") val name: String = "",
            @SerializedName("pc") val postalCode: String = "",
            @SerializedName("ac") val areaCode: String = "",
            @SerializedName("a") val area: MutableList<Area> = ArrayList()
    ) {
        fun deepCopy(): City {
            return City(name, postalCode, areaCode, area.mapTo(ArrayList()) { it.deepCopy() })
        }

        data class Area(
                @SerializedName("n") val name: String = "",
                @SerializedName("pc") val postalCode: String = "",
                @SerializedName("ac") val areaCode: String = ""
        ) {
            fun deepCopy(): Area {
                return Area(name, postalCode, areaCode)
            }
        }
    }
}
