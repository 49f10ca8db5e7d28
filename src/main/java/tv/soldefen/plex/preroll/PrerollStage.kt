/*
 * One queue slot; select takes one candidate from its pool.
 */
package tv.soldefen.plex.preroll

data class PrerollStage(val candidates: List<String>)
