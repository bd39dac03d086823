// Gson (com.google.code.gson:gson) under the name its callers use.
package json

typealias JsonCodec = com.google.gson.Gson
