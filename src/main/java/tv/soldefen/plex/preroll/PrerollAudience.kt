/*
 * Eligibility rule for prerolls: UNWATCHED also rejects items with positive view counts.
 */
package tv.soldefen.plex.preroll

enum class PrerollAudience {
    ALL,
    UNWATCHED,
}
