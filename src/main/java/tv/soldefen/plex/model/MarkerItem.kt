/*
 * Serializable marker with a type and start and end offsets, where missing fields default to an
 * empty string or zero.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

@Serializable
data class MarkerItem(
    val type: String = "",
    val startTimeOffset: Long = 0L,
    val endTimeOffset: Long = 0L,
)
