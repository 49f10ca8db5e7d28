package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as zero or empty.
 */
@Serializable
data class MediaPart(
    val id: Long = 0,
    val key: String = "",
    val file: String = "",
    val container: String = "",
    val size: Long = 0,
    // Property name matches the uppercase "Stream" key
    val Stream: List<StreamInfo> = emptyList(),
)
