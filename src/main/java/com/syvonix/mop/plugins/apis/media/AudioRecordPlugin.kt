/*
 * Implements the "startRecord" and "stopRecord" applet APIs by driving the recorder returned by
 * RecordHelper.getInstance(). A start request first gets the "scope.record" scope and then the
 * RECORD_AUDIO permission. Only then does it build a RecordConfig, attach state and result
 * listeners and begin writing a timestamped file in the applet temp directory. The `recording`
 * flag holds off a second start until a result, error, denial or applet block clears it. A later
 * stop, a withdrawn scope or onDestroy ends the capture, and the finished file reaches the start
 * caller's callback through the result listener.
 */
package com.syvonix.mop.plugins.apis.media

import android.Manifest
import android.content.Context
import android.media.MediaRecorder
import android.util.Log
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.core.util.file.FileUtils
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordConfig
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordResultListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.min
import org.json.JSONObject

class AudioRecordPlugin(private val host: Host) : AppletApi(host.activity) {

    /**
     * Set before the permission prompt and cleared in onError, onResult, onDenied and
     * onDisallowByApplet. stopRecording does not clear it directly, so it stays set until the
     * recorder reports back.
     */
    private var recording = false

    private val tempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(context, host.appConfig)
    }

    /**
     * Identifies this plugin instance to the host's notifyUsingRecord and cancelUsing calls, so
     * the host can tell which recorder is active.
     */
    private val instanceId = this.hashCode().toString()

    private val scopeManager = AppletScopeManager(context, host.appId)

    override fun apis(): Array<String> {
        return arrayOf(
            "startRecord",
            "stopRecord"
        )
    }

    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "startRecord" -> scopeManager.requestScope(host, ScopeRequest().apply { addScope("scope.record") }) {
                if (it) {
                    // Registered before recording starts, so withdrawing the scope mid-recording
                    // stops the capture. This happens on every granted start.
                    registerScopeChange()
                    startRecording(event, callback)
                } else {
                    scopeManager.authResultCallback("scope.record", false)
                    authDeny(callback, event)
                }
            }
            "stopRecord" -> stopRecording(param, callback)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stop is called only when the recorder is not IDLE.
        if (RecordHelper.getInstance().getState() != RecordHelper.RecordState.IDLE) {
            RecordHelper.getInstance().stop()
        }
        scopeManager.unregisterScopeChange()
    }

    private fun registerScopeChange() {
        scopeManager.registerScopeChange(object : AppletScopeManager.AppletScopeListener {
            override fun onScopeChanged(scopeBean: AppletScopeBean) {
                if (scopeBean.scope == "scope.record" && scopeBean.isDisallow) {
                    // Passes no callback, so nothing answers here. The pending startRecord
                    // callback still receives its file through onResult.
                    stopRecording(JSONObject(), null)
                }
            }
        })
    }

    private fun stopRecording(param: JSONObject?, callback: ICallback?) {
        RecordHelper.getInstance().stop()
        callback?.apply {
            onSuccess(JSONObject())
        }
    }

    private fun startRecording(event: String, callback: ICallback) {
        // A second startRecord while the flag is set fails immediately, even while the first one
        // is still waiting on the permission prompt.
        if (recording) {
            callback.onFail(JSONObject().put("errMsg", "Recording in progress..."))
            return
        }

        recording = true

        askForPermissions(host.activity, Manifest.permission.RECORD_AUDIO)
            .onGranted {
                scopeManager.authResultCallback("scope.record", true)
                val config =
                    RecordConfig().apply {
                        setSampleRate(8000)
                        // "auto" maps to MediaRecorder.AudioSource.DEFAULT.
                        setSource((getAudioSource(context, "auto")))
                        setRecordDir(tempDirProvider.dirForWrite.absolutePath)
                        setFormat(getRecordFormat(context, "mp3"))
                        // The channel config depends on the chosen format: MP3 gets 16 and every
                        // other format gets 12.
                        if (getFormat() == RecordConfig.RecordFormat.MP3) {
                            setChannelConfig(16)
                        } else {
                            setChannelConfig(12)
                        }
                        // min(60 000, 600 000) evaluates to 60 000 ms, so a recording is capped at
                        // one minute.
                        setMaxDuration(min(60L * 1000, 10 * 60L * 1000))
                    }

                RecordHelper.getInstance().setRecordSoundSizeListener { }
                RecordHelper.getInstance().setRecordStateListener(object : RecordStateListener {

                    override fun onStateChange(state: RecordHelper.RecordState) {
                        // Host usage notifications are sent only when the host is an AppHost. The
                        // RECORDING state marks the plugin as using the recorder, and any other
                        // state cancels that.
                        if (host is AppHost) {
                            if (state == RecordHelper.RecordState.RECORDING) {
                                host.notifyUsingRecord(instanceId)
                            } else {
                                host.cancelUsing(instanceId, true)
                            }
                        }
                    }

                    override fun onError(error: String?) {
                        if (host is AppHost) {
                            host.cancelUsing(instanceId, true)
                        }
                        // A null error message is sent as an empty string.
                        callback.onFail(JSONObject().put("errMsg", error ?: ""))
                        recording = false
                    }
                })
                RecordHelper.getInstance().setRecordResultListener(object : RecordResultListener {
                    override fun onResult(file: File, duration: Long) {
                        callback.onSuccess(JSONObject().put("tempFilePath", "finfile://" + file.absolutePath.substringAfterLast("/")))
                        recording = false
                    }
                })
                RecordHelper.getInstance()
                    .start(
                        buildRecordPath(config.getRecordDir(), config.getFormat()),
                        config
                    )
            }
            .onDenied {
                scopeManager.authResultCallback("scope.record", false)
                unauthorized(callback, event, it)
                recording = false
            }
            .onDisallowByApplet {
                scopeManager.authResultCallback("scope.record", false)
                disableAuthorized(callback, event)
                recording = false
            }
            .go()
    }

    /**
     * Unknown or null names fall back to DEFAULT, the same source that "auto" selects.
     */
    private fun getAudioSource(context: Context, name: String?): Int {
        return when (name) {
            "voice_recognition" -> MediaRecorder.AudioSource.VOICE_RECOGNITION
            "camcorder" -> MediaRecorder.AudioSource.CAMCORDER
            "voice_communication" -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
            "mic" -> MediaRecorder.AudioSource.MIC
            "auto" -> MediaRecorder.AudioSource.DEFAULT
            else -> MediaRecorder.AudioSource.DEFAULT
        }
    }

    /**
     * Unknown or null names fall back to MP3. Only lower-case and all-caps "pcm" select PCM.
     */
    private fun getRecordFormat(context: Context, name: String?): RecordConfig.RecordFormat {
        return when (name) {
            "wav" -> RecordConfig.RecordFormat.WAV
            "aac" -> RecordConfig.RecordFormat.AAC
            "mp3" -> RecordConfig.RecordFormat.MP3
            "pcm", "PCM" -> RecordConfig.RecordFormat.PCM
            else -> RecordConfig.RecordFormat.MP3
        }
    }

    /**
     * 根据扩展名封装录音文件路径
     *
     * @param ext 录音格式，决定文件扩展名
     */
    private fun buildRecordPath(dir: String, ext: RecordConfig.RecordFormat): String? {
        val mRecordFolder = dir
        // If the directory can neither be found nor created, a warning is logged and null is
        // returned instead of a path.
        if (!FileUtils.createOrExistsDir(mRecordFolder)) {
            Log.w("InnerApi", "文件夹创建失败：$mRecordFolder")
            return null
        }
        val sdf = SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.SIMPLIFIED_CHINESE)
        val timeStamp = FileUtils.getNowString(sdf)
        val recordName = String.format(Locale.getDefault(), "tmp_record_%s", timeStamp)
        // The path is built as <dir>/tmp_record_<timestamp> followed by the format's extension.
        // The timestamp has one-second resolution.
        return String.format(Locale.getDefault(), "%s/%s%s", mRecordFolder, recordName, ext.getExtension())
    }

    companion object

}
