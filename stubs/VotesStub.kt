// Small working replacement of the app's votes script, which isn't in this project and can't be
// had here (test-only code, never in the library's jar), written from VotesClient's calls. Point
// VotesClient at it with the system property votes.endpoint.
package stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Answers only requests carrying [appKey] in the app-key header; keeps one vote per (guid, voter). */
class VotesStub(private val appKey: String) : StubServer() {
    data class Vote(val stars: Int, val review: String?, val name: String?)

    /** Votes by (guid, voter), as stored: names stay as the client sent them. */
    val votes: MutableMap<Pair<String, String>, Vote> = LinkedHashMap()

    override fun answer(call: Call): Reply {
        if (call.header("X-Soldefen-Key") != appKey) return Reply(403)
        if (call.method == "POST") {
            val o = runCatching { codec.parseToJsonElement(call.body).jsonObject }.getOrNull() ?: return Reply(400)
            val guid = o["guid"]?.jsonPrimitive?.contentOrNull
            val voter = o["voter"]?.jsonPrimitive?.contentOrNull
            val stars = runCatching { o["stars"]!!.jsonPrimitive.int }.getOrNull()
            if (guid.isNullOrEmpty() || voter.isNullOrEmpty() || stars == null) return Reply(400)
            votes[guid to voter] = Vote(stars, o["review"]?.jsonPrimitive?.contentOrNull, o["name"]?.jsonPrimitive?.contentOrNull)
            return json(buildJsonObject { put("ok", true) })
        }
        val guid = call.query("guid") ?: return Reply(400)
        val forGuid = votes.filterKeys { it.first == guid }
        if (call.query("reviews") == "1") {
            return json(buildJsonObject {
                put("reviews", JsonArray(forGuid.values.filter { it.review != null }.map { v ->
                    buildJsonObject { put("stars", v.stars); put("review", v.review); put("name", v.name) }
                }))
            })
        }
        val mine = forGuid[guid to call.query("voter").orEmpty()]
        return json(buildJsonObject {
            put("average", forGuid.values.map { it.stars }.takeIf { it.isNotEmpty() }?.average())
            put("count", forGuid.size)
            put("mine", mine?.stars ?: 0)
            put("myReview", mine?.review)
        })
    }
}
