/*
 * Deserializable sign-in reply whose authToken stays null when the field is missing.
 */
package tv.soldefen.plex.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class SignInResponse(val authToken: String? = null)
