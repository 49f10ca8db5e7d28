/*
 * A serializable hub record whose fields all have defaults, so absent JSON keys decode to empty
 * values.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class HubEntry(
    val hubIdentifier: String = "",
    val title: String = "",
    val context: String = "",
    val promotedToOwnHome: JsonPrimitive? = null,
    val Metadata: List<Metadata> = emptyList()
) {
    /**
     * True only when the content is "true" or "1", whether the JSON value was a boolean, string or
     * number; a missing flag gives false.
     */
    val onHome: Boolean get() = promotedToOwnHome?.content.let {
        it == "true" || it == "1"
    }
}
