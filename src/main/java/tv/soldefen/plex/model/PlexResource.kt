package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

/**
 * One device linked to the account (plex.tv resources array); missing keys decode to defaults.
 */
@Serializable
data class PlexResource(
    val name: String = "",
    val clientIdentifier: String = "",
    val accessToken: String = "",
    val owned: Boolean = false,
    val provides: String = "",
    val connections: List<PlexConnection> = emptyList(),
) {
    /** True when the comma-separated [provides] names `server`. */
    val isServer: Boolean
        get() = provides.split(',').any { it.trim() == "server" }
}
