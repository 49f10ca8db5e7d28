package tv.soldefen.plex

/**
 * The plex.tv account: numeric id and display name (may be empty).
 */
data class PlexAccount(val id: Long, val name: String)
