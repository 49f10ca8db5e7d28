/*
 * Finds the first transcode key in a JSON or XML reply, skipping keys that reference local files.
 */
package tv.soldefen.plex

import kotlin.text.MatchResult
import kotlin.text.Regex

object DecisionReply {

    fun transcodeKey(raw: String): String? =
        Regex("""key(?:"\s*:\s*"|\s*=\s*")(\\?/video\\?/:\\?/transcode\\?/(?:\\/|[^"\\<])+)""")
            .findAll(raw)
            .map { it.keyFromMatch() }
            .firstOrNull { !it.startsWith("file:") && "file://" !in it }

    /**
     * Restores escaped slashes, e.g. \/video\/:\/transcode becomes /video/:/transcode.
     */
    private fun MatchResult.keyFromMatch(): String =
        groupValues[1].replace("""\/""", "/")
}
