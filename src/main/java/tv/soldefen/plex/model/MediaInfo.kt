/*
 * Holds one media item's codec, container, bitrate and resolution details as a
 * kotlinx-serializable data class.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode to zero, empty text or an
 * empty Part list.
 */
@Serializable
data class MediaInfo(
    val id: Long = 0,
    val videoCodec: String = "",
    val audioCodec: String = "",
    val container: String = "",
    val bitrate: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    val videoResolution: String = "",
    val videoProfile: String = "",
    val videoFrameRate: String = "",
    val Part: List<MediaPart> = emptyList(),
)
