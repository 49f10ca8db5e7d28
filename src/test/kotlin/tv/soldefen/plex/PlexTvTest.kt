/*
 * Drives PIN and password sign-in, account lookup, server choice and invites against PlexTvStub,
 * through a client that routes the plex.tv host to it. The one listed server points at a Library
 * media stub, so a resource found on plex.tv can also be reached and browsed. A second client,
 * named, records the device-name header of every request it sends.
 */
package tv.soldefen.plex

import java.io.IOException
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import stubs.PlexTvStub
import stubs.StubServer
import tv.soldefen.plex.auth.PinAuthClient
import tv.soldefen.plex.auth.TwoFactorRequired
import tv.soldefen.plex.model.PlexConnection
import tv.soldefen.plex.model.PlexResource

/** Sign-in, account, servers and invites on the plex.tv stand-in. */
class PlexTvTest {
    private val media = Library.stub()
    private val account = PlexTvStub.Account(77, "Léa", "lea@example.org", "secret", "account-token")
    private val invite = PlexInvite("9", "Marc", "marc@example.org", true, false, true, "Chez Marc", 3)
    /**
     * One owned server resource and two invites; acceptInvite later removes the first.
     */
    private val plexTv = PlexTvStub(
        account,
        listOf(PlexResource("Salon", "m1", Library.TOKEN, true, "server", listOf(PlexConnection(media.url, local = true)))),
        listOf(invite, PlexInvite("10", "Zoé", "zoe@example.org", false, true, false, "", 0)),
    )
    private val http = StubServer.routedClient(mapOf("plex.tv" to plexTv))
    private val client = PlexClient("cid", http = http)
    /** X-Plex-Device-Name of each request sent through [named]. */
    private val deviceNames = mutableListOf<String?>()
    /**
     * The interceptor goes on a copy of http, so routing still works while headers are logged.
     */
    private val named = http.newBuilder().addInterceptor { deviceNames += it.request().header("X-Plex-Device-Name"); it.proceed(it.request()) }.build()

    @AfterTest
    fun stop() { plexTv.close(); media.close() }

    @Test
    fun pinSignIn() {
        val auth = PinAuthClient(named, "cid", "Salon")
        val pin = auth.createPin()
        // Until link approves the code, poll returns a null token.
        assertNull(auth.poll(pin.id, pin.code).authToken)
        plexTv.link(pin.code)
        assertEquals("account-token", auth.poll(pin.id, pin.code).authToken)
        assertTrue(auth.webAuthUrl(pin.code).contains("clientID=cid&code=${pin.code}"))
        // A code that does not match the PIN makes poll throw.
        assertFailsWith<IOException> { auth.poll(pin.id, "WRONG") }
        assertEquals(listOf<String?>("Salon"), deviceNames.distinct())
    }

    @Test
    fun passwordSignIn() {
        assertEquals("account-token", PinAuthClient(named, "cid", "Salon").signIn("lea@example.org", "secret"))
        // One entry shows that the password sign-in sent exactly one request.
        assertEquals(listOf<String?>("Salon"), deviceNames)
        val wrong = assertFailsWith<IOException> { PinAuthClient(http, "cid").signIn("lea@example.org", "nope") }
        assertTrue(wrong.message!!.startsWith("Connexion refusée (401, 401)"))
        // Once the account has a code, signing in without it throws TwoFactorRequired, and a wrong
        // code fails with IOException.
        PlexTvStub(account.copy(code = "123456")).use { twoFactor ->
            val auth = PinAuthClient(StubServer.routedClient(mapOf("plex.tv" to twoFactor)), "cid")
            assertFailsWith<TwoFactorRequired> { auth.signIn("lea@example.org", "secret") }
            assertEquals("account-token", auth.signIn("lea@example.org", "secret", "123456"))
            assertFailsWith<IOException> { auth.signIn("lea@example.org", "secret", "000000") }
        }
    }

    @Test
    fun accountAndServers() {
        assertEquals(PlexAccount(77, "Léa"), client.account("account-token"))
        assertEquals("Léa", client.accountName("account-token"))
        // An unknown token gives null rather than an exception.
        assertNull(client.account("bad"))
        val servers = client.chooseServers(client.resources("account-token"))
        val reached = client.reach(servers.single())!!
        assertEquals(media.url, reached.uri)
        assertEquals(listOf("Films", "Séries", "Perso"), client.sections(reached).map { it.title })
    }

    @Test
    fun invites() {
        assertEquals(listOf(invite, PlexInvite("10", "Zoé", "zoe@example.org", false, true, false, "", 0)), client.invites("account-token"))
        client.acceptInvite("account-token", invite)
        assertEquals(listOf("10"), client.invites("account-token").map { it.id })
        // A second accept finds no invite and fails with 404; a bad token fails with 401.
        assertEquals(404, assertFailsWith<PlexHttpException> { client.acceptInvite("account-token", invite) }.code)
        assertEquals(401, assertFailsWith<PlexHttpException> { client.invites("bad") }.code)
    }
}
