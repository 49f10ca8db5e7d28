/*
 * Holds one serializable rating; the defaults let decoding accept objects that lack any of its
 * keys.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

@Serializable
data class RatingItem(
    val image: String = "",
    val value: Float = 0f,
    val type: String = ""
)
