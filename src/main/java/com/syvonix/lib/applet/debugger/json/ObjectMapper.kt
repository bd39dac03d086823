/*
 * Converts an object into a JSONObject by reflection. convertValue accepts only JSONObject as the
 * target and hands the value to toJson. toJson keeps JSON values and primitives as they are, turns
 * enums into their names, turns collections into JSONArray and maps into JSONObject, and walks the
 * fields of any other object.
 */
package com.syvonix.lib.applet.debugger.json

import java.lang.reflect.Modifier
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns an object's fields into a JSONObject (null fields are left out); JSONObjects, strings,
 * numbers and booleans are kept as they are.
 */
class ObjectMapper {

    @Suppress("UNCHECKED_CAST")
    fun <T> convertValue(value: Any, type: Class<T>): T {
        // Any other target class throws IllegalArgumentException.
        require(type == JSONObject::class.java) { "only JSONObject is supported" }
        return toJson(value) as T
    }

    private fun toJson(value: Any?): Any? = when (value) {
        null, is JSONObject, is JSONArray, is String, is Number, is Boolean -> value
        is Enum<*> -> value.name
        is Collection<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
        is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), toJson(v)) } }
        else -> JSONObject().apply {
            var clazz: Class<*>? = value.javaClass
            // Climbs the superclasses so inherited fields are included, stopping at Object. Static
            // and synthetic fields are skipped.
            while (clazz != null && clazz != Any::class.java) {
                clazz.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }.forEach {
                    it.isAccessible = true
                    toJson(it.get(value))?.let { v -> put(it.name, v) }
                }
                clazz = clazz.superclass
            }
        }
    }
}
