// Gson (com.google.code.gson:gson) types under the obfuscated names their callers use.
package C2

typealias a_2 = com.google.gson.ExclusionStrategy
typealias b_2 = com.google.gson.FieldAttributes
typealias n_2 = com.google.gson.Gson
typealias o_2 = com.google.gson.GsonBuilder
typealias q_2 = com.google.gson.JsonElement
typealias t_2 = com.google.gson.JsonObject
typealias v_2 = com.google.gson.JsonPrimitive
typealias w_2 = com.google.gson.JsonSyntaxException
typealias AppletExtInfo = com.google.gson.JsonObject
