/*
 * Keeps an in-memory list of InnerAudioContext objects and forwards play, pause, stop, seek and
 * source updates to the first context whose id matches. An unknown id is ignored silently.
 * addContext keeps each id unique by stopping and dropping any existing context with that id
 * before appending the new one. Every context shares the manager's owner and the host's activity.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.main.host.Host

internal class InnerAudioContextManager(
    private val owner: AudioContextOwner?,
    private val host: Host
) {
    private val innerAudioContexts by lazy {
        mutableListOf<InnerAudioContext>()
    }

    /**
     * Starts every context in the list, in insertion order.
     */
    fun playAll() {
        innerAudioContexts.forEach {
            it.play()
        }
    }

    fun play(id: String) {
        innerAudioContexts.find { it.id == id }?.play()
    }

    fun pause(id: String) {
        // The pause is marked user = true. seek below is likewise marked as user-initiated and
        // complete.
        innerAudioContexts.find { it.id == id }?.pause(user = true)
    }

    fun stop(id: String) {
        innerAudioContexts.find { it.id == id }?.stop()
    }

    /**
     * The context is stopped before it leaves the list, so playback does not continue on a context
     * that can no longer be reached by id.
     */
    fun remove(id: String) {
        innerAudioContexts.find { it.id == id }?.let {
            it.stop()
            innerAudioContexts.remove(it)
        }
    }

    fun seek(id: String, position: Double) {
        innerAudioContexts.find { it.id == id }?.seek(user=true, position = position, complete = true)
    }

    fun getContextById(id: String): InnerAudioContext? {
        return innerAudioContexts.find { it.id == id }
    }

    fun addContext(
        id: String,
        src: String,
        startTime: Double,
        autoplay: Boolean,
        loop: Boolean,
        volume: Float,
        playbackRate: Float,
        duration: Long? = null,
        onEnded: InnerAudioContext.OnEndedCallback? = null) {
        // 同ID的source先删除
        innerAudioContexts.filter { it.id == id }.forEach { it.stop() }
        innerAudioContexts.removeAll {
            it.id == id
        }
        // The new context is appended last, so later lookups by this id find it.
        innerAudioContexts += InnerAudioContext(
            owner,
            host.activity,
            host,
            id,
            src,
            startTime,
            false,
            autoplay,
            loop,
            volume,
            playbackRate,
            duration,
            onEnded
        )
    }

    /**
     * If no context has this id, nothing happens, so addContext must run before updateSource.
     */
    fun updateSource(
        id: String,
        src: String,
        autoplay: Boolean,
        loop: Boolean,
        startTime: Double,
        obeyMute: Boolean,
        volume: Float,
        playbackRate: Float,
        duration: Long? = null
    ) {
        innerAudioContexts.find { it.id == id }?.updateSource(
            src,
            autoplay,
            loop,
            startTime,
            obeyMute,
            volume,
            playbackRate,
            duration
        )
    }

}
