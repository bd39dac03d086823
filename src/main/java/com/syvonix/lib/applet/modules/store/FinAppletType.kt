/*
 * Lists applet release types, each with the string value that identifies it, and parses such a
 * string back to its constant.
 */
package com.syvonix.lib.applet.modules.store

enum class FinAppletType constructor(val value: String) {
    TRIAL("trial"), // 体验版
    TEMPORARY("temporary"), // 临时体验版
    REMOTE_DEBUG("remoteDebug"),
    REVIEW("review"), // 审核版
    RELEASE("release"), // 正式版
    DEVELOPMENT("development"); //开发版

    companion object {
        @JvmStatic
        fun parse(value: String): FinAppletType {
            return when (value) {
                TRIAL.value -> TRIAL
                TEMPORARY.value -> TEMPORARY
                REMOTE_DEBUG.value -> REMOTE_DEBUG
                REVIEW.value -> REVIEW
                RELEASE.value -> RELEASE
                DEVELOPMENT.value -> DEVELOPMENT
                else -> throw IllegalArgumentException("No enum constant ${FinAppletType::class.java}(value = $value)")
            }
        }
    }
}
