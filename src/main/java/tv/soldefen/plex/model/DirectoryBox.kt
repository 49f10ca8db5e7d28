/*
 * Deserializable wrapper whose Directory field holds LibrarySection entries, or an empty list when
 * the field is absent.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

@Serializable
data class DirectoryBox(val Directory: List<LibrarySection> = emptyList())
