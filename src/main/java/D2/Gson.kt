// Gson's SerializedName annotation under the names its callers use.
package D2

typealias JsonKeyName = com.google.gson.annotations.SerializedName
typealias b_2 = com.google.gson.annotations.SerializedName
