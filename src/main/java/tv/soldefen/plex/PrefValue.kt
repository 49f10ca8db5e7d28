package tv.soldefen.plex

/**
 * Pulls one preference's current value out of a raw settings payload.
 *
 * The payload may be XML (`<Setting id="…" value="…"/>`) or JSON
 * (`"id": "…"` followed by `"value": "…"`); a regex per shape is used
 * rather than a full parser.
 *
 * Extracted as a pure function so none of this needs an Android runner to test.
 */
object PrefValue {

    /**
     * An empty XML value falls through to the JSON search; returns null when neither shape yields
     * a value.
     */
    fun extract(raw: String, id: String): String? {
        // Escaped so ids containing regex metacharacters match literally.
        val escaped = Regex.escape(id)

        // XML: <Setting id="i" ... value="…"/>
        Regex("""<Setting\b([^>]*\bid\s*=\s*"$escaped"[^>]*)>""", RegexOption.IGNORE_CASE)
            .find(raw)
            ?.let { m ->
                Regex("""\bvalue\s*=\s*"([^"]*)"""").find(m.groupValues[1])?.groupValues?.get(1)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { return it.replace("&amp;", "&").replace("&quot;", "\"") }
            }

        // JSON: find the "i" id, then the first value within the next 8000 characters.
        val at = Regex("\"id\"\\s*:\\s*\"$escaped\"", RegexOption.IGNORE_CASE).find(raw) ?: return null
        // The end is capped at raw.length, so a match near the end cannot overrun.
        val window = raw.substring(at.range.first, minOf(raw.length, at.range.last + 8000))
        val v = Regex("\"value\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").find(window)?.groupValues?.get(1)
            ?: return null
        // Only slash, backslash and quote escapes are undone; others stay literal.
        return v.replace("\\/", "/").replace("\\\\", "\\").replace("\\\"", "\"")
    }
}
