/*
 * Immutable record of one invite's recipient, sharing flags, server name and library count.
 */
package tv.soldefen.plex

data class PlexInvite(
    val id: String,
    val name: String,
    val email: String,
    val friend: Boolean,
    val home: Boolean,
    val server: Boolean,
    val serverName: String,
    val libraries: Int,
)
