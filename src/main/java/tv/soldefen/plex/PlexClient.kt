package tv.soldefen.plex

import tv.soldefen.plex.model.Metadata

/**
 * True if any audio stream is French, otherwise if the title or file paths carry a French marker.
 */
fun Metadata.isFrenchClip(): Boolean {
        val audioFrench =
                media.any { m ->
                        m.part.any { part ->
                                part.stream.any { st ->
                                        // stream type 2: audio
                                        st.streamType == 2 && (st.languageCode
                                                .lowercase() in setOf("fra", "fre", "fr") ||
                                                st.languageTag.lowercase().startsWith("fr") ||
                                                st.language.lowercase().let {
                                                        it.startsWith("fran") || it == "french"
                                                })
                                }
                        }
                }
        if (audioFrench) return true
        val text = buildString {
                append(title)
                append(" ")
                // File paths are searched with the title, so tags like ".fr." in filenames count.
                append(media.flatMap { m -> m.part.map { it.file } }.joinToString(" "))
        }
                .lowercase()
        // Markers need word or separator boundaries, so "fr" inside a word such as "free" does not
        // match.
        return Regex(
                        """(\bvf\b|\bvff\b|fran[cç]ais|bande[- ]annonce|\(fr\)|\[fr\]|[ ._-]fr[ ._-])"""
                )
                .containsMatchIn(text)
}
