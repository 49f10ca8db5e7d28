/*
 * Serializable connection record holding a name, client identifier, access token, primary URI and
 * ownership flag; alternates falls back to an empty list when absent from decoded input.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

@Serializable
data class ServerEndpoint(
    val name: String,
    val clientIdentifier: String,
    val accessToken: String,
    val uri: String,
    val owned: Boolean,
    /** Further connection URIs besides [uri]. */
    val alternates: List<String> = emptyList(),
)
