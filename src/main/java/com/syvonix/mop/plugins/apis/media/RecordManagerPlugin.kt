/*
 * Connects the page's recorderManager calls to the process-wide RecordHelper. On start it asks for
 * RECORD_AUDIO, builds a RecordConfig from the call's data, installs fresh data, state and result
 * listeners, and starts recording into the applet temp directory; pause, resume and stop are
 * passed straight on. The state and result listeners turn recorder callbacks into
 * onRecorderManager messages through send. When a frameSize is given, each PCM chunk is also
 * handed to a frame recorder, and onStop is held back until its last frame is sent.
 */
package com.syvonix.mop.plugins.apis.media

import android.Manifest
import android.media.AudioFormat
import android.media.MediaRecorder
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordConfig
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordResultListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener
import java.io.File
import org.json.JSONObject

/**
 * The recorder manager: "recorderManager" with method start / pause / resume / stop. Its events go
 * to the page as "onRecorderManager" {method, data}; with frameSize (KB) the PCM frames go out as
 * onFrameRecorded through [AudioFrameRecorder].
 */
class RecordManagerPlugin(private val host: Host) : AppletApi(host.activity) {

    /**
     * Built lazily, so the temp directory provider is created on the first start rather than when
     * the plugin is constructed.
     */
    private val tempDirProvider by lazy { AppletTempDirProvider.createByAppConfig(context, host.appConfig) }
    /**
     * Kept between starts so that a new start can stop the previous frame recorder. It is null
     * when no positive frameSize was requested.
     */
    private var frameRecorder: AudioFrameRecorder? = null

    override fun apis(): Array<String> = arrayOf("recorderManager")

    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        val recorder = RecordHelper.getInstance()
        // pause, resume and stop answer success at once, even when RecordHelper ignores the call
        // because it is in another state. The page learns about a real change from onPause,
        // onResume or onStop.
        when (param.optString("method")) {
            "start" -> askForPermissions(host.activity, Manifest.permission.RECORD_AUDIO)
                .onGranted { start(param.optJSONObject("data") ?: JSONObject(), callback) }
                .onDenied { unauthorized(callback, event, it) }
                .go()
            "pause" -> recorder.pause().also { callback.onSuccess(JSONObject()) }
            "resume" -> recorder.resume().also { callback.onSuccess(JSONObject()) }
            "stop" -> recorder.stop().also { callback.onSuccess(JSONObject()) }
            else -> callback.onFail(JSONObject().put("errMsg", "$event:fail unknown method"))
        }
    }

    private fun start(data: JSONObject, callback: ICallback) {
        val recorder = RecordHelper.getInstance()
        val config = RecordConfig().apply {
            setSource(MediaRecorder.AudioSource.MIC)
            // The default rate is 8000 Hz. Any numberOfChannels other than 2, including a missing
            // one, gives mono.
            setSampleRate(data.optInt("sampleRate", 8000))
            setChannelConfig(if (data.optInt("numberOfChannels", 1) == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO)
            // The default is aac, and unknown names also fall back to AAC. mp3 is encoded as AAC
            // and gets the .aac extension.
            setFormat(
                when (data.optString("format", "aac")) {
                    "wav" -> RecordConfig.RecordFormat.WAV
                    "pcm", "PCM" -> RecordConfig.RecordFormat.PCM
                    "mp3" -> RecordConfig.RecordFormat.MP3
                    else -> RecordConfig.RecordFormat.AAC
                }
            )
            // The duration is in ms. The default is 60000, and values are clamped, so 0 becomes 1
            // and 900000 becomes 600000.
            setMaxDuration(data.optLong("duration", 60000L).coerceIn(1L, 600000L))
            setRecordDir(tempDirProvider.dirForWrite.absolutePath)
        }
        // frameSize arrives in KB, so 4 becomes 4096 bytes. 0, a negative value or a missing value
        // turns frame forwarding off.
        val frameSize = data.optLong("frameSize", 0L) * 1024
        // Any frame recorder left over from an earlier start is stopped before it is replaced.
        frameRecorder?.stop()
        frameRecorder = if (frameSize > 0) AudioFrameRecorder(host, false).also { it.start() } else null
        // RecordHelper calls this from its recording thread, not the main thread. It does nothing
        // while there is no frame recorder.
        recorder.setRecordDataListener { bytes -> frameRecorder?.enqueueFrame(bytes, frameSize, false) }
        recorder.setRecordStateListener(object : RecordStateListener {
            // Remembers whether the last state was PAUSE, so that RECORDING becomes onResume after
            // a pause and onStart otherwise. STOP and FINISH reset it to false.
            private var paused = false

            override fun onStateChange(state: RecordHelper.RecordState) {
                when (state) {
                    RecordHelper.RecordState.RECORDING -> send(if (paused) "onResume" else "onStart", JSONObject())
                    RecordHelper.RecordState.PAUSE -> send("onPause", JSONObject())
                    else -> Unit
                }
                paused = state == RecordHelper.RecordState.PAUSE
            }

            override fun onError(error: String?) {
                // Frame forwarding stops on error, but frameRecorder stays set until the next
                // start or onDestroy.
                frameRecorder?.stop()
                send("onError", JSONObject().put("errMsg", error ?: ""))
            }
        })
        recorder.setRecordResultListener(object : RecordResultListener {
            override fun onResult(file: File, duration: Long) {
                val stop = JSONObject()
                    .put("tempFilePath", "finfile://" + file.name)
                    .put("duration", duration)
                    .put("fileSize", file.length())
                // The last frame goes out before onStop.
                frameRecorder?.apply { onLastFrameSent = { send("onStop", stop) } }?.enqueueFrame(null, frameSize, true)
                    ?: send("onStop", stop)
            }
        })
        // The name is the current epoch millis plus the format's extension, so mp3 recordings end
        // in .aac.
        val name = "tmp_record_${System.currentTimeMillis()}${config.getFormat().getExtension()}"
        recorder.start(File(config.getRecordDir(), name).absolutePath, config)
        // Success is answered as soon as recorder.start returns, before the worker thread has
        // opened the microphone. Later failures reach the page as onError.
        callback.onSuccess(JSONObject())
    }

    private fun send(method: String, data: JSONObject) {
        // Produces, for example, {"method":"onPause","data":{}}.
        host.sendToServiceJSBridge("onRecorderManager", JSONObject().put("method", method).put("data", data).toString())
    }

    override fun onDestroy() {
        // stop is skipped while IDLE, but RecordHelper would also ignore it in the STOP and FINISH
        // states.
        if (RecordHelper.getInstance().getState() != RecordHelper.RecordState.IDLE) {
            RecordHelper.getInstance().stop()
        }
        frameRecorder?.stop()
    }
}
