// Stand-in for plex.tv, a sign-in and account service that can't be had here (test-only code,
// never in the library's jar). It holds one account with its resources and pending invites, and
// the PINs it has handed out, and answers only the calls that PinAuthClient and PlexClient make.
// Reach it through StubServer.routedClient(mapOf("plex.tv" to stub)).
package stubs

import java.util.Base64
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import tv.soldefen.plex.PlexInvite
import tv.soldefen.plex.model.PlexResource

class PlexTvStub(
    private val account: Account,
    private val resources: List<PlexResource> = emptyList(),
    invites: List<PlexInvite> = emptyList(),
) : StubServer() {
    /** The one account; [code] is the two-factor code, blank when the account has none. */
    data class Account(val id: Long, val name: String, val login: String, val password: String, val token: String, val code: String = "")

    private class Pin(val id: Long, val code: String, var token: String? = null)

    private val pins = mutableListOf<Pin>()

    /** Pending invites, by id. */
    val invites: MutableMap<String, PlexInvite> = invites.associateByTo(LinkedHashMap()) { it.id }

    /** The person approving the PIN at webAuthUrl: it now carries the account's token. */
    @Synchronized
    fun link(code: String) {
        pins.first { it.code == code }.token = account.token
    }

    /**
     * expiresIn is always 900 and a PIN here never lapses, while plex.tv PINs expire once their
     * lifetime runs out.
     */
    private fun pin(p: Pin) = json(buildJsonObject {
        put("id", p.id); put("code", p.code); put("authToken", p.token); put("expiresIn", 900)
    })

    override fun answer(call: Call): Reply {
        val p = call.path
        val post = call.method == "POST"
        when {
            p == listOf("api", "v2", "pins") && post ->
                return pin(Pin(pins.size + 1L, (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")).also { pins += it })
            p.size == 4 && p.take(3) == listOf("api", "v2", "pins") ->
                return pins.firstOrNull { it.id.toString() == p[3] && it.code == call.query("code") }?.let(::pin) ?: Reply(404)
            p == listOf("api", "v2", "users", "signin") && post -> {
                val form = "http://form/?${call.body}".toHttpUrl()
                val code = form.queryParameter("verificationCode").orEmpty()
                return when {
                    form.queryParameter("login") != account.login || form.queryParameter("password") != account.password -> Reply(401)
                    account.code.isNotEmpty() && code.isEmpty() ->
                        Reply(401, """{"errors":[{"code":1029,"message":"Please enter the verification code"}]}""")
                    code != account.code -> Reply(401)
                    else -> json(buildJsonObject { put("authToken", account.token) })
                }
            }
            p == listOf("users", "sign_in.json") && post -> {
                val basic = call.header("Authorization")?.removePrefix("Basic ")
                    ?.let { String(Base64.getDecoder().decode(it)) }
                return if (basic == "${account.login}:${account.password}${account.code}") {
                    json(buildJsonObject { putJsonObject("user") { put("authToken", account.token) } })
                } else Reply(401)
            }
        }
        if (call.header("X-Plex-Token") != account.token) return Reply(401)
        return when {
            p == listOf("api", "v2", "user") -> json(buildJsonObject {
                put("id", account.id); put("title", account.name); put("username", account.login); put("email", account.login)
            })
            p == listOf("api", "v2", "resources") -> json(codec.encodeToJsonElement(ListSerializer(PlexResource.serializer()), resources))
            p == listOf("api", "invites", "requests") -> Reply(200, invitesXml(), "application/xml")
            p.size == 4 && p.take(3) == listOf("api", "invites", "requests") && call.method == "PUT" ->
                if (invites.remove(p[3]) != null) Reply(200) else Reply(404)
            else -> Reply(404)
        }
    }

    private fun invitesXml(): String = buildString {
        fun esc(v: Any) = v.toString().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
        fun flag(v: Boolean) = if (v) "1" else "0"
        append("<MediaContainer size=\"${invites.size}\">\n")
        for (i in invites.values) {
            append("<Invite id=\"${esc(i.id)}\" friendlyName=\"${esc(i.name)}\" email=\"${esc(i.email)}\" ")
            append("friend=\"${flag(i.friend)}\" home=\"${flag(i.home)}\" server=\"${flag(i.server)}\"")
            if (i.serverName.isEmpty()) append("/>\n")
            else append(">\n<Server name=\"${esc(i.serverName)}\" numLibraries=\"${i.libraries}\"/>\n</Invite>\n")
        }
        append("</MediaContainer>")
    }
}
