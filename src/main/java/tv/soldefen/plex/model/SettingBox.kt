/*
 * Serializable holder for ServerSetting entries under a Setting field, which decodes to an empty
 * list when absent.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

@Serializable
data class SettingBox(
    val Setting: List<ServerSetting> = emptyList(),
)
