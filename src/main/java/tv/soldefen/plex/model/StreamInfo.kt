/*
 * Describes one media stream as an immutable serializable value, holding codec, language,
 * selection flags and video properties such as size, frame rate, bit depth and color.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

/**
 * Every constructor parameter has a default, so decoding accepts input with missing fields:
 * numbers become 0, flags false and text empty, except index, which becomes -1.
 */
@Serializable
data class StreamInfo(
    val id: Int = 0,
    val streamType: Int = 0,
    val codec: String = "",
    val language: String = "",
    val languageTag: String = "",
    val displayTitle: String = "",
    val extendedDisplayTitle: String = "",
    val channels: Int = 0,
    val selected: Boolean = false,
    val forced: Boolean = false,
    val languageCode: String = "",
    val index: Int = -1,
    val key: String = "",
    val profile: String = "",
    val level: Int = 0,
    val bitDepth: Int = 0,
    val colorTrc: String = "",
    val colorSpace: String = "",
    val frameRate: Float = 0f,
    val width: Int = 0,
    val height: Int = 0,
    val bitrate: Int = 0,
    val DOVIPresent: Boolean = false
)
