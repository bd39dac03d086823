// Gson (com.google.code.gson:gson) JsonObject under the name its callers use.
package json

typealias JsonBuilder = com.google.gson.JsonObject
