/*
 * Holds one serializable role entry; absent keys decode as zero for the id and empty strings
 * elsewhere.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

@Serializable
data class RoleItem(
    val id: Long = 0,
    val tag: String = "",
    val tagKey: String = "",
    val role: String = "",
    val thumb: String = ""
)
