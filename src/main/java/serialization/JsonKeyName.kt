// Gson's SerializedName annotation under the name its callers use.
package serialization

typealias JsonKeyName = com.google.gson.annotations.SerializedName
