// Stand-ins for two outside services that can't be had here (test-only code, never in the
// library's jar): the people directory (discover.provider.plex.tv) and French Wikipedia
// (fr.wikipedia.org). Each serves the data its caller gives it, only for the calls that
// PlexClient.person() makes. Reach them through StubServer.routedClient.
package stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** People directory: each person's bio and works, by key; needs the account token. */
class PeopleDirectoryStub(private val token: String, private val people: Map<String, Person>) : StubServer() {
    data class Work(val type: String, val title: String, val year: Int, val thumb: String = "")
    data class Person(val bio: String, val works: List<Work> = emptyList())

    override fun answer(call: Call): Reply {
        if (call.header("X-Plex-Token") != token) return Reply(401)
        val p = call.path
        if (p.size !in 3..4 || p[0] != "library" || p[1] != "people" || (p.size == 4 && p[3] != "media")) return Reply(404)
        val person = people[p[2]] ?: return Reply(404)
        val entries = if (p.size == 3) listOf(buildJsonObject { put("summary", person.bio) })
        else person.works.map { w -> buildJsonObject { put("type", w.type); put("title", w.title); put("year", w.year); put("thumb", w.thumb) } }
        return json(container(buildJsonObject { put("Metadata", JsonArray(entries)) }))
    }
}

/** French Wikipedia: pages whose [Page.text] has `== Heading ==` lines; type is "standard" or "disambiguation". */
class WikipediaStub(private val pages: List<Page>) : StubServer() {
    data class Page(val title: String, val description: String, val text: String, val type: String = "standard")

    private fun page(title: String?) = pages.firstOrNull { it.title == title }

    override fun answer(call: Call): Reply {
        val p = call.path
        return when {
            p.size == 5 && p.take(4) == listOf("api", "rest_v1", "page", "summary") -> {
                val page = page(p[4].replace('_', ' ')) ?: return Reply(404)
                json(buildJsonObject {
                    put("type", page.type); put("title", page.title); put("description", page.description)
                    put("extract", page.text.lines().first { it.isNotBlank() })
                })
            }
            p == listOf("w", "api.php") && call.query("action") == "query" && call.query("prop") == "extracts" -> json(buildJsonObject {
                putJsonObject("query") {
                    putJsonArray("pages") {
                        // Pages always comes back as an array, and an unknown title gives an entry
                        // with only its title and no missing flag, whatever formatversion the call
                        // sends. Wikipedia returns an array only with formatversion=2 and
                        // otherwise an object keyed by page id.
                        add(buildJsonObject { put("title", call.query("titles")); page(call.query("titles"))?.let { put("extract", it.text) } })
                    }
                }
            })
            else -> Reply(404)
        }
    }
}
