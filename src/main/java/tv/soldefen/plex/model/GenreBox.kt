/*
 * Deserializable wrapper whose Directory field holds GenreEntry items, or an empty list when the
 * field is absent.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

@Serializable
data class GenreBox(val Directory: List<GenreEntry> = emptyList())
