/*
 * Runs PlexClient against a fresh Library stub in each test and checks the lists, counts and state
 * changes it reads back. Expectations come from Library's fixed data. The writing tests
 * (reporting, tracks) read the same item again afterwards to see that the change took effect.
 */
package tv.soldefen.plex

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.plex.preroll.ClipKind
import tv.soldefen.plex.preroll.PrerollAudience
import tv.soldefen.plex.preroll.PrerollPlanner

/** Browsing and playback through PlexClient on the media-server stand-in. */
class MediaServerTest {
    /**
     * Each test instance gets its own stub, so writes made in one test do not reach the next; stop
     * closes it.
     */
    private val stub = Library.stub()
    private val server = Library.endpoint(stub)
    /**
     * No http client is passed, so requests go straight to stub.url.
     */
    private val client = PlexClient("cid")

    @AfterTest
    fun stop() = stub.close()

    private fun List<tv.soldefen.plex.model.Metadata>.titles() = map { it.title }

    @Test
    fun homeRows() {
        // The photo section 3 is left out.
        assertEquals(listOf("Films", "Séries", "Perso"), client.sections(server).map { it.title })
        assertEquals(listOf("Beta"), client.onDeck(server, "1").titles())
        // Newest addedAt first, capped at 2: Beta 300 and Gamma 200, while Alpha 100 drops.
        assertEquals(listOf("Beta", "Gamma"), client.recentlyAdded(server, "1", 2).titles())
        assertEquals(listOf("Alpha", "Gamma", "Beta"), client.mostWatched(server, "1").titles())
        // Only viewed films, latest lastViewedAt first: Gamma 20, then Alpha 10.
        assertEquals(listOf("Gamma", "Alpha"), client.watched(server, "1").titles())
        assertEquals(listOf("Saga"), client.collections(server, "1").titles())
        val hubs = client.sectionHubs(server, "1", count = 2)
        // The hub holds three films, and count = 2 trims it to two.
        assertEquals(listOf("Alpha", "Beta"), hubs[0].Metadata.titles())
        assertEquals(listOf(true, false), client.homeHubs(server, "1").map { it.onHome })
    }

    @Test
    fun wholeSectionAndShows() {
        assertEquals(listOf("Alpha", "Beta", "Gamma"), client.items(server, "1").titles())
        assertEquals(listOf("Alpha", "Beta", "Gamma", "Saga"), client.itemsWithCollections(server, "1").titles())
        assertEquals(3, client.totalSize(server, "1"))
        // A refused token yields -1 here, not the 401 that sections throws.
        assertEquals(-1, client.totalSize(server.copy(accessToken = "bad"), "1"))
        assertEquals(listOf("Action", "Comedy", "Drama"), client.genres(server, "1").map { it.key })
        assertEquals(listOf("Alpha", "Gamma"), client.itemsByGenre(server, "1", listOf("Action", "Drama")).titles())
        assertEquals(listOf("Alpha"), client.itemsByGenre(server, "1", listOf("Action", "Drama"), size = 1).titles())
        assertEquals(listOf("Saison 1"), client.children(server, "10").titles())
        assertEquals(listOf("Épisode 1", "Épisode 2", "Épisode 3"), client.allEpisodes(server, "10").titles())
        // Episode 1 has a view and 2 does not, so Épisode 2 comes next; a film has no next
        // episode.
        assertEquals("Épisode 2", client.showOnDeck(server, "10")?.title)
        assertNull(client.showOnDeck(server, "1"))
    }

    @Test
    fun itemPageAndProgress() {
        var last = 0L to 0L
        // onBytes reports the read and total bytes of a reply; read only has to move past zero.
        client.onBytes = { read, total -> last = read to total }
        // Markers come back only with markers = true.
        assertTrue(client.metadata(server, "1")!!.Marker.isEmpty())
        assertTrue(last.first > 0)
        assertEquals(60000, client.metadata(server, "1", markers = true)!!.Marker.single().endTimeOffset)
        // The French clip moves ahead; the English ones keep their order.
        assertEquals(listOf("Bande-annonce", "Trailer", "Teaser"), client.extras(server, "1").titles())
    }

    @Test
    fun cinemaMode() {
        val audience = PrerollPlanner.audience(client.preference(server, PrerollPlanner.PREF_AUDIENCE))
        assertEquals(PrerollAudience.UNWATCHED, audience)
        val feature = client.metadata(server, "2")!!
        assertTrue(PrerollPlanner.allowed(audience, feature.viewCount, 0))
        val spec = PrerollPlanner.parse(client.preference(server, PrerollPlanner.PREF_ID))!!
        // Semicolons make the spec random; the chooser returns index 1, so the second path is
        // picked.
        val prerolls = PrerollPlanner.select(spec) { 1 }
        assertEquals(listOf("/pre/b.mp4"), prerolls)
        assertTrue(prerolls.all(PrerollPlanner::isLocalFile))
        val queue = client.cinemaQueue(server, "2", 2)
        assertEquals(listOf("Trailer", "Teaser", "Beta"), queue.titles())
        val plan = PrerollPlanner.queue(prerolls, queue.dropLast(1).map { it.ratingKey }, queue.last().ratingKey, 2)
        assertEquals(listOf(ClipKind.PREROLL, ClipKind.TRAILER, ClipKind.TRAILER, ClipKind.FEATURE), plan.map { it.kind })
        assertEquals(listOf("Beta"), client.cinemaQueue(server, "2", 0).titles())
        assertNull(client.preference(server, "Missing"))
    }

    @Test
    fun reporting() {
        // A playing position of 42000 of 90000 puts Gamma on deck ahead of Beta, tagged with
        // session s1, which stopTranscode ends.
        client.timeline(server, "3", "playing", 42000, 90000, sessionId = "s1")
        assertEquals(listOf("Gamma", "Beta"), client.onDeck(server, "1").titles())
        client.removeFromContinueWatching(server, "3")
        assertEquals(listOf("Beta"), client.onDeck(server, "1").titles())
        client.setWatched(server, "2", true)
        assertEquals(1, client.metadata(server, "2")!!.viewCount)
        client.setWatched(server, "2", false)
        assertEquals(0, client.metadata(server, "2")!!.viewCount)
        client.stopTranscode(server, "s1")
        assertTrue(stub.sessions.isEmpty())
        client.deleteItem(server, "3")
        assertEquals(404, assertFailsWith<PlexHttpException> { client.metadata(server, "3") }.code)
    }

    @Test
    fun tracks() {
        fun selected() = client.metadata(server, "1")!!.Media[0].Part[0].Stream.filter { it.selected }.map { it.id }
        // Audio 102 replaces 101; subtitle 0 clears the subtitle, and an unknown stream, an
        // unknown part or a negative id returns false.
        client.setAudioStream(server, 11, 102)
        assertEquals(listOf(102), selected())
        assertTrue(client.setSubtitleStream(server, 11, 103))
        assertEquals(listOf(102, 103), selected())
        assertTrue(client.setSubtitleStream(server, 11, 0))
        assertEquals(listOf(102), selected())
        assertFalse(client.setSubtitleStream(server, 11, 999))
        assertFalse(client.setSubtitleStream(server, 99, 103))
        assertFalse(client.setSubtitleStream(server, 11, -1))
    }

    @Test
    fun reachAndRefusedToken() {
        // Opening and then closing a socket leaves a local port that refuses connections.
        val closed = java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { "http://127.0.0.1:${it.localPort}" }
        // reach falls back to the alternate and swaps them, so the answering URL becomes uri and
        // the refused one an alternate.
        val reached = client.reach(server.copy(uri = closed, alternates = listOf(stub.url)))!!
        assertEquals(stub.url, reached.uri)
        assertEquals(listOf(closed), reached.alternates)
        assertNull(client.reach(ServerEndpoint("x", "x", "t", closed, true)))
        assertEquals(401, assertFailsWith<PlexHttpException> { client.sections(server.copy(accessToken = "bad")) }.code)
    }
}
