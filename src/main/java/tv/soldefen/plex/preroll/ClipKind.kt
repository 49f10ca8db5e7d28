/*
 * Classifies each PlaybackClip; PrerollPlanner.queue assigns PREROLL, TRAILER or FEATURE by
 * position.
 */
package tv.soldefen.plex.preroll

enum class ClipKind {
    PREROLL,
    TRAILER,
    FEATURE,
}
