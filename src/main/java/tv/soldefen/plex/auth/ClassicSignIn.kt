/*
 * Decodable sign-in payload; user stays null when the field is absent.
 */
package tv.soldefen.plex.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class ClassicSignIn(val user: ClassicUser? = null)
