/*
 * Turns a preroll preference into the clips played before a movie: parse builds a PrerollSpec,
 * select picks one source per stage, and queue appends trailers and the feature. audience and
 * allowed decide whether prerolls apply; nothing is stored between calls.
 */
package tv.soldefen.plex.preroll

import kotlin.random.Random

/** Pure logic for movie prerolls and trailers. */
object PrerollPlanner {
    const val PREF_ID = "CinemaTrailersPrerollID"
    const val PREF_AUDIENCE = "CinemaTrailersType"

    /**
     * Only "1", "true" or "yes" (trimmed, any case) mean UNWATCHED; null or anything else means
     * ALL.
     */
    fun audience(raw: String?): PrerollAudience =
        when (raw?.trim()?.lowercase()) {
            "1", "true", "yes" -> PrerollAudience.UNWATCHED
            else -> PrerollAudience.ALL
        }

    fun isLocalFile(source: String): Boolean {
        val value = source.trim()
        // True for non-blank, not-all-digit text containing a slash, backslash or ":/"; "12345" is
        // false, "C:/a.mp4" true.
        return value.isNotEmpty() &&
            !value.all(Char::isDigit) &&
            (value.startsWith("/") || value.startsWith("\\\\") || value.contains('\\') || value.contains('/') || value.contains(":/"))
    }

    fun allowed(audience: PrerollAudience, viewCount: Int, viewOffsetMs: Long): Boolean =
        viewOffsetMs <= 0L && (audience != PrerollAudience.UNWATCHED || viewCount <= 0)

    fun parse(raw: String?): PrerollSpec? {
        val source = raw?.trim().orEmpty()
        if (source.isEmpty()) return null
        // "a;b,c" has both separators so is STAGED; "a;b" is RANDOM; "a,b" SEQUENTIAL.
        val mode = when {
            ',' in source && ';' in source -> PrerollMode.STAGED
            ';' in source -> PrerollMode.RANDOM
            else -> PrerollMode.SEQUENTIAL
        }
        val stages = when (mode) {
            // Commas split stages, semicolons split each stage's pool: "a;b,c" gives [[a,b],[c]].
            PrerollMode.STAGED -> source.split(',').map { stage ->
                stage.split(';').map(String::trim).filter(String::isNotEmpty).let(::PrerollStage)
            }
            PrerollMode.RANDOM -> listOf(PrerollStage(source.split(';').map(String::trim).filter(String::isNotEmpty)))
            PrerollMode.SEQUENTIAL -> source.split(',').map(String::trim).filter(String::isNotEmpty).map { PrerollStage(listOf(it)) }
        }.filter { it.candidates.isNotEmpty() }
        // Null when every stage is empty, e.g. ",;,".
        return stages.takeIf(List<PrerollStage>::isNotEmpty)?.let { PrerollSpec(source, mode, it) }
    }

    /**
     * random gets the pool size and must return an index below it.
     */
    fun select(spec: PrerollSpec, random: (Int) -> Int = { size -> if (size <= 1) 0 else Random.nextInt(size) }): List<String> =
        when (spec.mode) {
            PrerollMode.STAGED -> spec.stages.map { stage -> stage.candidates[random(stage.candidates.size)] }
            PrerollMode.RANDOM -> spec.stages.first().candidates.let { candidates -> listOf(candidates[random(candidates.size)]) }
            PrerollMode.SEQUENTIAL -> spec.stages.map { stage -> stage.candidates.first() }
        }

    fun queue(preroll: List<String>, trailers: List<String>, featureId: String, trailerCount: Int): List<PlaybackClip> = buildList {
        preroll.forEachIndexed { i, id -> add(PlaybackClip(id, "Bonus ${i + 1}", ClipKind.PREROLL)) }
        // Negative trailerCount takes no trailers; the feature is always appended last.
        trailers.take(trailerCount.coerceAtLeast(0)).forEachIndexed { i, id ->
            add(PlaybackClip(id, "Bande-annonce ${i + 1}", ClipKind.TRAILER))
        }
        add(PlaybackClip(featureId, "Film", ClipKind.FEATURE))
    }
}
