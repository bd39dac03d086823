/*
 * Opens native picker dialogs for single-column, multi-column, region, time and date selection.
 * Each one reads a JSON parameter string, builds LinkageItem lists for a dialog, and reports the
 * result to the page through `PageCore.invokeCallback`, or through `sendEvent` for multi-picker
 * column changes. The object keeps two pieces of shared state. One is a lazily loaded region list
 * that callers only ever receive copies of. The other is a weak reference to the open
 * multi-picker, which `updateMultiPickerView` can reach only after `showMultiPickerView` created
 * it and before it was cancelled, confirmed or garbage collected.
 */
package com.syvonix.lib.applet.picker

import android.app.Activity
import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiCancelString
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pageview.PageCore
import com.syvonix.lib.applet.picker.dialog.DatePickerDialog
import com.syvonix.lib.applet.picker.dialog.DateTimePickerDialog
import com.syvonix.lib.applet.picker.dialog.MultiPickerDialog
import com.syvonix.lib.applet.picker.dialog.RegionPickerDialog
import com.syvonix.lib.applet.page.view.picker.dialog.SinglePickerDialog
import com.syvonix.lib.applet.linkage.model.LinkageItem
import com.syvonix.lib.applet.linkage.model.RegionModel
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object PickerHelper {

    /**
     * Filled once by getRegionList, from the configured file or else the bundled asset, and never
     * handed out directly.
     */
    private lateinit var regionModelList: List<RegionModel>
    /**
     * Set by showMultiPickerView and cleared by its cancel and select callbacks; being weak, it
     * does not keep a dismissed dialog alive.
     */
    private var dialogRef: WeakReference<MultiPickerDialog>? = null

    fun showPickerView(context: Context, params: String?, callbackId: String?, pageCore: PageCore) {
        val token = "showPickerView"
        try {
            val json = JSONObject(params ?: "{}")
            // When "array" is missing, the method returns without invoking any callback, so the
            // page gets no response.
            val arrayJson = json.optJSONArray("array") ?: return
            // optInt yields 0 when "current" is absent, so the first row is preselected.
            val current = json.optInt("current")
            val array = mutableListOf<LinkageItem>()
            for (i in 0 until arrayJson.length()) {
                val item = arrayJson.optString(i)
                array.add(LinkageItem(item))
            }
            val headerText = json.optString("headerText")
            SinglePickerDialog(context, array, current, headerText, { // cancel
                pageCore.invokeCallback(callbackId, apiCancelString(token))
            }, { // select
                val resp = apiOk(token)
                // The select lambda receives the chosen row index, which is returned as "index".
                resp.put("index", it)
                pageCore.invokeCallback(callbackId, resp.toString())
            }).show()
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallback(callbackId, apiFailString(token))
        }
    }

    fun showRegionPickerView(context: Context, params: String?, callbackId: String?, pageCore: PageCore) {
        val token = "showMultiPickerView"
        // Unlike the other pickers, this method has no try/catch, so a parse error here propagates
        // to the caller instead of producing a fail callback.
        val json = JSONObject(params ?: "{}")
        val arrayJson = json.optJSONArray("array") ?: return
        val currentJson = json.optJSONArray("current") ?: return
        val level = json.optString("level", "region")
        // A fresh list built from deepCopy results, so inserting the wrapper entries below does
        // not change the cached regionModelList list itself.
        val regions = getRegionList(context)
        var addRegion = ""
        // An extra leading region is added only when the first column sent by the page has more
        // entries than the loaded regions. For example, 35 entries against 34 regions makes
        // array[0][0] the extra name.
        if ((arrayJson.optJSONArray(0)?.length() ?: 0) > regions.size) {
            addRegion = arrayJson.optJSONArray(0)?.optString(0) ?: ""
        }
        // The single name fills all three levels: a region holding one city holding one area, all
        // with empty code and postal code.
        if (addRegion.isNotEmpty()) {
            val temp1 = mutableListOf<RegionModel.City>()
            val wrapRegion = RegionModel(addRegion, "", "", temp1)
            val temp2 = mutableListOf<RegionModel.City.Area>()
            val wrapCity = RegionModel.City(addRegion, "", "", temp2)
            val wrapArea = RegionModel.City.Area(addRegion, "", "")
            wrapCity.area.add(wrapArea)
            wrapRegion.city.add(wrapCity)
            // wrapArea is prepended to every existing city before wrapCity is prepended, so
            // wrapCity keeps exactly one area. Adding wrapRegion only after the loop keeps it from
            // receiving a second wrapCity.
            regions.forEach {
                it.city.forEach { c ->
                    c.area.add(0, wrapArea)
                }
                it.city.add(0, wrapCity)
            }
            regions.add(0, wrapRegion)
        }
        // Missing entries in "current" become 0, so the selection defaults to the first province,
        // city and area.
        val current = Triple(currentJson.optInt(0), currentJson.optInt(1), currentJson.optInt(2))
        val headerText = json.optString("headerText")
        RegionPickerDialog(context, level, regions, current, headerText, { // cancel
            // Both callbacks report under the token "showMultiPickerView", not a region-specific
            // name.
            pageCore.invokeCallback(callbackId, apiCancelString("showMultiPickerView"))
        }, { // select
            // The dialog passes back three values, which are returned as the "current" array in
            // province, city, area order.
            province, city, region ->
            val resp = apiOk(token)
            val arr = JSONArray()
            arr.put(province)
            arr.put(city)
            arr.put(region)
            resp.put("current", arr)
            pageCore.invokeCallback(callbackId, resp.toString())
        }).show()
    }

    fun showTimePickerView(context: Context, params: String?, callbackId: String?, pageCore: PageCore) {
        val token = "showDatePickerView"
        try {
            val json = JSONObject(params ?: "{}")
            val ranges = json.optJSONObject("range")
            val defaultStart = ""
            // A missing "range" object leaves start and end empty; validateTime then substitutes
            // its fallback argument.
            val rangeStart = ranges?.optString("start") ?: defaultStart
            val defaultEnd = ""
            val rangeEnd = ranges?.optString("end") ?: defaultEnd
            val defaultCurrent = ""
            val current = json.optString("current") ?: defaultCurrent
            val headerText = json.optString("headerText")
            // generate ui_data from data source
            val items = mutableListOf<LinkageItem>()
            val timePickerHelper = TimePickerHelper
            // The time window falls back to 00:00 through 23:59. Each bound must end up "HH:mm"
            // shaped, because the split parts are parsed with toInt and a non-numeric part throws
            // into the fail branch below.
            val startText = timePickerHelper.validateTime(rangeStart, "00:00")
            val startTime = startText.split(":")
            val endText = timePickerHelper.validateTime(rangeEnd, "23:59")
            val endTime = endText.split(":")
            val defaultTime = timePickerHelper.validateTime(current, "00:00")
            // current is passed through minTime against the start and then maxTime against the end
            // before being split into hour and minute.
            val formatCurrent = timePickerHelper.minTime(defaultTime, startText)
            val adjustCurrent = timePickerHelper.maxTime(formatCurrent, endText).split(":")
            val list = timePickerHelper.buildHourItems(
                context,
                startTime[0].toInt(),
                startTime[1].toInt(),
                endTime[0].toInt(),
                endTime[1].toInt()
            )
            items.addAll(list)
            // toInt drops leading zeros, so "09" yields "9" followed by the localized hour suffix;
            // this label pair is the dialog's initial selection.
            val hour = "${adjustCurrent[0].toInt()}${context.getString(R.string.fin_time_picker_hour)}"
            val minute = "${adjustCurrent[1].toInt()}${context.getString(R.string.fin_time_picker_minute)}"
            val selectedTime = Pair(hour, minute)
            DateTimePickerDialog(context, items, selectedTime, headerText, { // cancel
                pageCore.invokeCallback(callbackId, apiCancelString(token))
            }, { // select
                cHour, cMinute ->
                val resp = apiOk(token)
                // The chosen hour and minute are each run through padSingleDigit and joined with
                // ":" into "value".
                val time = "${timePickerHelper.padSingleDigit(cHour)}:${timePickerHelper.padSingleDigit(cMinute)}"
                resp.put("value", time)
                pageCore.invokeCallback(callbackId, resp.toString())
            }).show()
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallback(callbackId, apiFailString(token))
        }
    }

    fun updateMultiPickerView(context: Context, params: String?, callbackId: String?, pageCore: PageCore) {
        val token = "updateMultiPickerView"
        try {
            // Returns silently, with no callback, when no multi-picker is currently open or it has
            // been collected.
            val dialog = dialogRef?.get() ?: return
            val json = JSONObject(params ?: "{}")
            val arrayJson = json.optJSONArray("array") ?: return
            // Both fields default to 0 when absent, so an update without "column" replaces the
            // first column.
            val column = json.optInt("column")
            val current = json.optInt("current")
            val array = mutableListOf<LinkageItem>()
            for (i in 0 until arrayJson.length()) {
                val item = arrayJson.optString(i)
                array.add(LinkageItem(item))
            }
            dialog.updateColumn(column, current, array)
            // The ok callback is sent right after updateColumn returns; the dialog itself is left
            // open.
            pageCore.invokeCallback(callbackId, apiOkString(token))
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallback(callbackId, apiFailString(token))
        }
    }

    fun showMultiPickerView(context: Context, params: String?, callbackId: String?, pageCore: PageCore) {
        val token = "showMultiPickerView"
        try {
            val json = JSONObject(params ?: "{}")
            val arrayJson = json.optJSONArray("array") ?: return
            val currentJson = json.optJSONArray("current") ?: return
            val array = mutableListOf<MutableList<LinkageItem>>()
            val current = mutableListOf<Int>()
            for (i in 0 until arrayJson.length()) {
                // A non-array element becomes an empty column instead of failing the whole call.
                val innerArrayJson = arrayJson.optJSONArray(i) ?: JSONArray()
                val innerArray = mutableListOf<LinkageItem>()
                for (j in 0 until innerArrayJson.length()) {
                    val item = innerArrayJson.optString(j)
                    innerArray.add(LinkageItem(item))
                }
                array.add(innerArray)
            }
            // One preselected index per column; missing or extra "current" entries are ignored or
            // filled with 0, so current always matches array in size.
            for (i in 0 until array.size) {
                val defCurrent = currentJson.optInt(i)
                current.add(defCurrent)
            }
            val headerText = json.optString("headerText")
            // The dialog is built inside WeakReference and shown through it, so dialogRef is the
            // only handle the object keeps for later updateMultiPickerView calls.
            dialogRef = WeakReference(
                MultiPickerDialog(context, array, current, headerText, { column, current ->
                    // change
                    val resp = apiOk("onMultiPickerViewChange")
                    resp.put("column", column)
                    resp.put("current", current)
                    pageCore.sendEvent("onMultiPickerViewChange", resp.toString())
                }, { // cancel
                    // Clearing the reference on both cancel and select makes later update calls
                    // no-ops.
                    dialogRef = null
                    pageCore.invokeCallback(callbackId, apiCancelString(token))
                }, { // select
                    currentResult ->
                    dialogRef = null
                    val resp = apiOk(token)
                    resp.put("current", currentResult)
                    pageCore.invokeCallback(callbackId, resp.toString())
                })
            )
            dialogRef?.get()?.show()
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallback(callbackId, apiFailString(token))
        }
    }

    private fun getRegionList(context: Context): MutableList<RegionModel> {
        // The loaded list is cached on first use: a readable configured file wins, and the bundled
        // asset is read only when loadRegionFromFile returns null.
        if (!::regionModelList.isInitialized) {
            regionModelList = loadRegionFromFile() ?: loadRegionFromAssets(context)
        }
        val temp = mutableListOf<RegionModel>()
        // Each caller gets its own list of deepCopy results, since showRegionPickerView inserts
        // entries into what it receives.
        regionModelList.forEach {
            temp.add(it.deepCopy())
        }
        return temp
    }


    /**
     * 默认时间选择器
     */
    fun showDatePickerView(
        activity: Activity,
        params: String?,
        callbackId: String?,
        pageCore: PageCore
    ) {
        val token = "showDatePickerView"
        try {
            val json = JSONObject(params ?: "{}")
            val ranges = json.optJSONObject("range")
            val defaultStart = ""
            val rangeStart = ranges?.optString("start") ?: defaultStart
            val defaultEnd = ""
            val rangeEnd = ranges?.optString("end") ?: defaultEnd
            val defaultCurrent = ""
            val current = json.optString("current") ?: defaultCurrent
            val fields = json.optString("fields") ?: ""
            val headerText = json.optString("headerText")
            // generate ui_data from data source
            val items = mutableListOf<LinkageItem>()
            val datePickerHelper = DatePickerHelper
            // padDate is applied to each bound before validation; the bounds fall back to
            // 1900-01-01 and 2100-12-31.
            val startText = datePickerHelper.validateDate(
                datePickerHelper.padDate(rangeStart),
                "1900-01-01"
            )
            val startTime = startText.split("-")
            val endText = datePickerHelper.validateDate(datePickerHelper.padDate(rangeEnd), "2100-12-31")
            val endTime = endText.split("-")
            val defaultTime = datePickerHelper.padDate(current)
            // The initial selection falls back to today's date, formatted as yyyy-MM-dd.
            val todayTime =
                SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
            val formatCurrent = datePickerHelper.validateDate(defaultTime, todayTime)
            // The current date is passed through minDate with the start and then maxDate with the
            // end before being split into year, month and day parts.
            val adjustCurrent = datePickerHelper.maxDate(
                datePickerHelper.minDate(
                    formatCurrent,
                    startText
                ), endText
            )
                .split("-")
            val defaultStartMin = 1
            val defaultStartDay = 1
            val defaultStartYear = 1900
            val defaultEndMax = 2100
            val defaultEndMin = 12
            val defaultEndDay = 31
            // getOrNull covers bounds that split into fewer than three parts. For example, a start
            // of "2000" gives month 1 and day 1 from these defaults.
            val list = datePickerHelper.buildYearItems(
                activity,
                startTime.getOrNull(0)?.toInt() ?: defaultStartYear,
                startTime.getOrNull(1)?.toInt() ?: defaultStartMin,
                startTime.getOrNull(2)?.toInt() ?: defaultStartDay,
                endTime.getOrNull(0)?.toInt() ?: defaultEndMax,
                endTime.getOrNull(1)?.toInt() ?: defaultEndMin,
                endTime.getOrNull(2)?.toInt() ?: defaultEndDay
            )
            items.addAll(list)
            val year =
                "${adjustCurrent.getOrNull(0)?.toInt() ?: defaultStartYear}${activity.getString(R.string.fin_time_picker_year)}"
            val month =
                "${adjustCurrent.getOrNull(1)?.toInt() ?: defaultStartDay}${activity.getString(R.string.fin_time_picker_month)}"
            val day =
                "${adjustCurrent.getOrNull(2)?.toInt() ?: defaultStartDay}${activity.getString(R.string.fin_time_picker_day)}"
            val selectedTime = Triple(year, month, day)
            // fields is passed to the dialog and also decides below how many parts the returned
            // "value" contains.
            DatePickerDialog(activity, items, selectedTime, fields, headerText, { // cancel
                pageCore.invokeCallback(callbackId, apiCancelString(token))
            }, { // select
                cYear, cMonth, cDay ->
                val resp = apiOk(token)
                // "month" returns year-month, "year" returns only the year, and any other value,
                // including empty, returns year-month-day, each part run through padSingleDigit.
                val time: String = when (fields) {
                    "month" -> { // 月选择器
                        "${datePickerHelper.padSingleDigit(cYear)}-${datePickerHelper.padSingleDigit(cMonth)}"
                    }
                    "year" -> { // 年选择器
                        datePickerHelper.padSingleDigit(cYear)
                    }
                    else -> { // 默认显示年月日
                        "${datePickerHelper.padSingleDigit(cYear)}-${datePickerHelper.padSingleDigit(cMonth)}-${datePickerHelper.padSingleDigit(cDay)}"
                    }
                }

                resp.put("value", time)
                pageCore.invokeCallback(callbackId, resp.toString())
            }).show()
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallback(callbackId, apiFailString(token))
        }
    }

    private fun loadRegionFromAssets(context: Context): List<RegionModel> {
        // Reads the bundled picker/region.json; exceptions from opening or parsing are not caught
        // here and reach getRegionList's caller.
        val stream = context.assets.open("picker/region.json")
        val json = String(stream.use { it.readBytes() })
        // A TypeToken is needed because Gson cannot recover the generic element type of a List
        // from a plain class.
        val type = object : TypeToken<MutableList<RegionModel>>() {}.type
        return gSon.fromJson<MutableList<RegionModel>>(json, type)
    }

    private fun loadRegionFromFile(): List<RegionModel>? {
        try {
            return with(FinAppEnv) {
                val path = finAppConfig.pickerRegionPath
                // A null or empty configured path yields null, which makes getRegionList fall back
                // to the assets.
                if (path.isNullOrEmpty()) return@with null
                val json = File(finAppConfig.pickerRegionPath).readText()
                val type = object : TypeToken<List<RegionModel>>() {}.type
                gSon.fromJson<List<RegionModel>>(json, type)
            }
        } catch (e: Exception) {
            // Any read or parse failure is logged as a warning and turned into null, so a bad
            // configured file also leads to the asset fallback.
            FLog.w("PickerHelper", e.message, e)
        }
        return null
    }

    fun buildRegionData(context: Context, params: String?): Pair<String, String> {
        var json: JSONObject? = null
        try {
            // Unparseable params are swallowed, which selects the plain-text branch below.
            if (!params.isNullOrEmpty()) {
                json = JSONObject(params)
            }
        } catch (ignored: Exception) {
        }
        // With "type":"json" the full region tree is serialized by Gson and tagged "json";
        // otherwise the text form is tagged with an empty string.
        return if (json != null && json.optString("type") == "json") {
            return gSon.toJson(getRegionList(context)) to "json"
        } else {
            val builder = StringBuilder()
            // Writes one "areaCode name postalCode" line per entry in depth-first order: a region,
            // then each of its cities followed by that city's areas.
            getRegionList(context).forEach {
                builder.append("${it.areaCode} ${it.name} ${it.postalCode}\n")
                it.city.forEach { c ->
                    builder.append("${c.areaCode} ${c.name} ${c.postalCode}\n")
                    c.area.forEach { a ->
                        builder.append("${a.areaCode} ${a.name} ${a.postalCode}\n")
                    }
                }
            }
            // The final newline is removed so the text ends with the last area's line.
            val text = if (builder.last() == '\n') builder.dropLast(1) else builder
            text.toString() to ""
        }
    }
}
