package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

/** One library section with its type, agent and scanner. */
@Serializable
data class LibrarySection(
    val key: String = "",
    val title: String = "",
    val type: String = "",
    val agent: String = "",
    val scanner: String = "",
) {
    /** True for movie libraries with no metadata agent or a plain video-files / personal-media scanner. */
    val personal: Boolean
        get() = type == "movie" &&
            (agent.endsWith("agents.none") ||
                scanner.contains("Video Files", ignoreCase = true) ||
                scanner.contains("Personal Media", ignoreCase = true))
}
