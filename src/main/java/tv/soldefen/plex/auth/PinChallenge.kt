/*
 * Holds the PIN reply that createPin and poll decode from plex.tv.
 */
package tv.soldefen.plex.auth

import kotlinx.serialization.Serializable

/**
 * If the reply lacks authToken or expiresIn, those fields decode as null.
 */
@Serializable
data class PinChallenge(
    val id: Long,
    val code: String,
    val authToken: String? = null,
    val expiresIn: Int? = null,
)
