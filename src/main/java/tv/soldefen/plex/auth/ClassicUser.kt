/*
 * Decodable user object; authToken is null when the payload omits it.
 */
package tv.soldefen.plex.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class ClassicUser(val authToken: String? = null)
