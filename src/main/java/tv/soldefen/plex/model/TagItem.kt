/*
 * Serializable item carrying one tag string, which is empty when the tag field is absent.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

@Serializable
data class TagItem(
    val tag: String = "",
)
