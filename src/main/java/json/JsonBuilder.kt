// Gson (com.google.code.gson:gson) JsonObject and SerializedName under the names their callers use.
package json

typealias JsonBuilder = com.google.gson.JsonObject

typealias JsonKeyName = com.google.gson.annotations.SerializedName
