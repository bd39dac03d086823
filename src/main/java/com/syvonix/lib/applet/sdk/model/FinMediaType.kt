/*
 * Two media kinds the SDK distinguishes: images and videos.
 */
package com.syvonix.lib.applet.sdk.model

enum class FinMediaType {
    IMAGE,
    VIDEO
}
