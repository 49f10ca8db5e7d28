// Stand-in for the user's media server, a host program that can't be had here (test-only code,
// never in the library's jar). Its caller gives it its data; it answers, as JSON under
// MediaContainer, only the calls that PlexClient makes, doing the work each asks for.
package stubs

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tv.soldefen.plex.model.HubEntry
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerSetting
import tv.soldefen.plex.model.StreamInfo

class MediaServerStub(
    private val token: String,
    private val sections: List<LibrarySection>,
    items: List<Metadata>,
    private val extras: Map<String, List<Metadata>> = emptyMap(),
    private val hubs: Map<String, List<HubEntry>> = emptyMap(),
    private val settings: List<ServerSetting> = emptyList(),
) : StubServer() {
    /** The items by rating key, as they stand now. */
    val items: MutableMap<String, Metadata> = items.associateByTo(LinkedHashMap()) { it.ratingKey }

    /** Transcode sessions it knows (started by a timeline report that names one). */
    val sessions: MutableSet<String> = mutableSetOf()

    private fun list(items: List<Metadata>, total: Int = items.size) = json(container(buildJsonObject {
        put("size", items.size)
        put("totalSize", total)
        put("Metadata", codec.encodeToJsonElement(ListSerializer(Metadata.serializer()), items))
    }))

    /** `{"MediaContainer": {key: [...]}}` */
    private fun <T> named(key: String, serializer: KSerializer<T>, values: List<T>) =
        json(container(JsonObject(mapOf(key to codec.encodeToJsonElement(ListSerializer(serializer), values)))))

    private fun ok() = Reply(200)

    private fun inSection(key: String) = items.values.filter { it.librarySectionID.toString() == key }

    private fun episodes(showKey: String) =
        items.values.filter { it.grandparentRatingKey == showKey }.sortedWith(compareBy({ it.parentIndex }, { it.index }))

    override fun answer(call: Call): Reply {
        // The token is read only from the X-Plex-Token header, so a call that carries it as a
        // query parameter gets 401 here, while Plex Media Server also accepts it in the query
        // string.
        if (call.header("X-Plex-Token") != token) return Reply(401)
        val p = call.path
        val now = System.currentTimeMillis() / 1000
        return when {
            // The machineIdentifier is always the fixed value "stub", whereas a real server
            // reports its own identifier.
            p == listOf("identity") -> json(container(buildJsonObject { put("machineIdentifier", "stub") }))
            p == listOf("library", "sections") -> named("Directory", LibrarySection.serializer(), sections)
            p.size == 4 && p[0] == "library" && p[1] == "sections" -> section(call, p[2], p[3]) ?: Reply(404)
            p.size == 3 && p[0] == "hubs" -> hubs[p[2]]?.let { h -> hubList(h.map { it.copy(Metadata = it.Metadata.take(call.query("count")?.toInt() ?: 24)) }) } ?: Reply(404)
            p.size == 4 && p[0] == "hubs" && p[3] == "manage" -> hubs[p[2]]?.let { h -> hubList(h.map { it.copy(Metadata = emptyList()) }) } ?: Reply(404)
            p.size >= 3 && p[0] == "library" && p[1] == "metadata" -> metadata(call, p[2], p.getOrNull(3))
            p == listOf(":", "prefs") -> named("Setting", ServerSetting.serializer(), settings)
            p == listOf("playQueues") && call.method == "POST" -> {
                val key = call.query("uri").orEmpty().substringAfterLast('/')
                val item = items[key] ?: return Reply(404)
                val trailers = extras.filterKeys { it != key }.values.flatten().filter { it.extraType == 1 }
                list(trailers.take(call.query("extrasPrefixCount")?.toInt() ?: 0) + item)
            }
            p == listOf(":", "timeline") -> {
                val key = call.query("ratingKey").orEmpty()
                val item = items[key] ?: return Reply(404)
                val time = call.query("time")?.toLong() ?: 0
                items[key] = item.copy(viewOffset = time, lastViewedAt = now)
                call.header("X-Plex-Session-Identifier")?.let { if (call.query("state") == "stopped") sessions -= it else sessions += it }
                ok()
            }
            p == listOf(":", "scrobble") || p == listOf(":", "unscrobble") -> {
                val key = call.query("key").orEmpty()
                val item = items[key] ?: return Reply(404)
                items[key] = if (p[1] == "scrobble") item.copy(viewCount = item.viewCount + 1, viewOffset = 0, lastViewedAt = now)
                else item.copy(viewCount = 0, viewOffset = 0, lastViewedAt = 0)
                ok()
            }
            p == listOf("actions", "removeFromContinueWatching") && call.method == "PUT" -> {
                val key = call.query("ratingKey").orEmpty()
                items[key] = items[key]?.copy(viewOffset = 0) ?: return Reply(404)
                ok()
            }
            p == listOf("video", ":", "transcode", "universal", "stop") ->
                if (sessions.remove(call.query("session"))) ok() else Reply(404)
            p.size == 3 && p[0] == "library" && p[1] == "parts" && call.method == "PUT" -> selectStream(p[2].toLong(), call)
            else -> Reply(404)
        }
    }

    private fun hubList(hubs: List<HubEntry>) = named("Hub", HubEntry.serializer(), hubs)

    private fun section(call: Call, key: String, what: String): Reply? {
        val type = sections.firstOrNull { it.key == key }?.type ?: return null
        val all = inSection(key)
        return when (what) {
            "all" -> {
                val genres = call.query("genre")?.split(',')
                val actor = call.query("actor")?.toLong()
                var found = all.filter { m ->
                    (m.type == type || (m.type == "collection" && call.query("includeCollections") == "1")) &&
                        (call.query("unwatched") != "0" || m.viewCount > 0) &&
                        (genres == null || m.Genre.any { it.tag in genres }) &&
                        (actor == null || m.Role.any { it.id == actor })
                }
                found = when (call.query("sort")) {
                    "viewCount:desc" -> found.sortedByDescending { it.viewCount }
                    "lastViewedAt:desc" -> found.sortedByDescending { it.lastViewedAt }
                    else -> found
                }
                list(paged(call, found), found.size)
            }
            "onDeck" -> list(all.filter { it.viewOffset > 0 }.sortedByDescending { it.lastViewedAt })
            "recentlyAdded" -> all.filter { it.type == type }.sortedByDescending { it.addedAt }.let { list(paged(call, it), it.size) }
            "collections" -> list(all.filter { it.type == "collection" })
            "genre" -> json(container(JsonObject(mapOf("Directory" to JsonArray(
                all.flatMap { m -> m.Genre.map { it.tag } }.distinct()
                    .map { g -> buildJsonObject { put("key", g); put("title", g) } },
            )))))
            else -> null
        }
    }

    private fun paged(call: Call, found: List<Metadata>): List<Metadata> {
        // Paging is read only from the query string, so X-Plex-Container-Start and
        // X-Plex-Container-Size sent as headers are ignored here, while Plex Media Server also
        // accepts them as request headers.
        val start = call.query("X-Plex-Container-Start")?.toInt() ?: 0
        return found.drop(start).take(call.query("X-Plex-Container-Size")?.toInt() ?: found.size)
    }

    private fun metadata(call: Call, key: String, what: String?): Reply {
        val item = items[key] ?: return Reply(404)
        return when (what) {
            null -> if (call.method == "DELETE") { items.remove(key); ok() }
                else list(listOf(if (call.query("includeMarkers") == "1") item else item.copy(Marker = emptyList())))
            "children" -> list(items.values.filter { it.parentRatingKey == key }.sortedBy { it.index })
            "allLeaves" -> list(episodes(key))
            "onDeck" -> list(listOfNotNull(episodes(key).firstOrNull { it.viewCount == 0 }))
            "extras" -> list(extras[key].orEmpty())
            else -> Reply(404)
        }
    }

    /** Marks the audio stream (type 2) or the subtitle stream (type 3, 0 = none) of a part as selected. */
    private fun selectStream(partId: Long, call: Call): Reply {
        val (type, id) = call.query("audioStreamID")?.let { 2 to it.toInt() }
            ?: call.query("subtitleStreamID")?.let { 3 to it.toInt() } ?: return Reply(400)
        val item = items.values.firstOrNull { m -> m.Media.any { me -> me.Part.any { it.id == partId } } }
            ?: return Reply(404)
        fun pick(s: List<StreamInfo>) = s.map { if (it.streamType == type) it.copy(selected = it.id == id) else it }
        val streams = item.Media.flatMap { it.Part }.first { it.id == partId }.Stream
        val subtitlesOff = type == 3 && id == 0
        if (!subtitlesOff && streams.none { it.id == id && it.streamType == type }) return Reply(400)
        items[item.ratingKey] = item.copy(Media = item.Media.map { me ->
            me.copy(Part = me.Part.map { if (it.id == partId) it.copy(Stream = pick(it.Stream)) else it })
        })
        return ok()
    }
}
