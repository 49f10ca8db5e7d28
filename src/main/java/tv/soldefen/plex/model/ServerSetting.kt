/*
 * Serializable id and value string pair; either field defaults to empty when missing from decoded
 * input.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

@Serializable
data class ServerSetting(
    val id: String = "",
    val value: String = "",
)
