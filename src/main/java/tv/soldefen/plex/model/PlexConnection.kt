package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

/**
 * One way to reach a resource; missing keys decode to defaults.
 */
@Serializable
data class PlexConnection(
    val uri: String = "",
    val local: Boolean = false,
    val relay: Boolean = false,
)
