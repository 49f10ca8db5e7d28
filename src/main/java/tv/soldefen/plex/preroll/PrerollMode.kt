/*
 * How parse reads the raw preference: comma list, semicolon pool, or both.
 */
package tv.soldefen.plex.preroll

enum class PrerollMode {
    SEQUENTIAL,
    RANDOM,
    STAGED,
}
