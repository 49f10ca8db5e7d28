/*
 * Parsed preference: trimmed raw text, mode, and only non-empty stages.
 */
package tv.soldefen.plex.preroll

data class PrerollSpec(val raw: String, val mode: PrerollMode, val stages: List<PrerollStage>)
