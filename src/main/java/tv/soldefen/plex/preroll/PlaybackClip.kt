package tv.soldefen.plex.preroll

/**
 * One queued clip: a preroll, a trailer or the feature itself.
 */
data class PlaybackClip(
    val sourceId: String,
    val label: String,
    val kind: ClipKind,
)
