/*
 * Holds a serializable genre key and title; defaults let decoding succeed when either field is
 * absent.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

@Serializable
data class GenreEntry(
    val key: String = "",
    val title: String = "",
)
