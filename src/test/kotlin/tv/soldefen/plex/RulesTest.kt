/*
 * Tests pure rules that need no server: preroll parsing and queueing, reply parsing, server
 * choice, French clip ordering, URL building, vote keys, request headers and section flags. Each
 * assertion feeds in a small literal and checks the exact value that comes out, so the strings
 * here show the formats the parsers accept.
 */
package tv.soldefen.plex

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Request
import tv.soldefen.plex.model.HubEntry
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.MediaInfo
import tv.soldefen.plex.model.MediaPart
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.PlexConnection
import tv.soldefen.plex.model.PlexResource
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.plex.model.StreamInfo
import tv.soldefen.plex.model.TagItem
import tv.soldefen.plex.preroll.ClipKind
import tv.soldefen.plex.preroll.PrerollAudience
import tv.soldefen.plex.preroll.PrerollMode
import tv.soldefen.plex.preroll.PrerollPlanner
import tv.soldefen.plex.votes.VotesClient

/** The rules that need no server. */
class RulesTest {
    /**
     * The token holds a space so the tests can see how each URL encodes it.
     */
    private val server = ServerEndpoint("S", "id", "t k", "http://h:1", true)

    @Test
    fun prerollPlanning() {
        // Commas alone make a sequential list; blank entries and outer spaces are dropped.
        val seq = PrerollPlanner.parse(" a, ,b ")!!
        assertEquals(PrerollMode.SEQUENTIAL, seq.mode)
        assertEquals(listOf("a", "b"), PrerollPlanner.select(seq))
        val rnd = PrerollPlanner.parse("a;b;")!!
        assertEquals(PrerollMode.RANDOM, rnd.mode)
        // The chooser receives the entry count, 2 once the trailing empty is dropped, and returns
        // an index, 1 here, which picks b.
        assertEquals(listOf("b"), PrerollPlanner.select(rnd) { it - 1 })
        val staged = PrerollPlanner.parse("a;b,c")!!
        assertEquals(PrerollMode.STAGED, staged.mode)
        // A semicolon with commas makes staged groups, a and b,c; the chooser picks group 1 and
        // all of it is played.
        assertEquals(listOf("b", "c"), PrerollPlanner.select(staged) { it - 1 })
        assertNull(PrerollPlanner.parse("  "))
        // Blanks or bare separators leave no entries, so parse returns null.
        assertNull(PrerollPlanner.parse(" , ;"))

        // Audience text is trimmed and case-insensitive; 0 means all viewers.
        assertEquals(PrerollAudience.UNWATCHED, PrerollPlanner.audience(" True "))
        assertEquals(PrerollAudience.ALL, PrerollPlanner.audience("0"))
        // A resume offset above zero blocks prerolls even for all viewers, and the unwatched
        // audience also blocks a film that has views.
        assertFalse(PrerollPlanner.allowed(PrerollAudience.ALL, 0, 1000))
        assertFalse(PrerollPlanner.allowed(PrerollAudience.UNWATCHED, 2, 0))
        assertTrue(PrerollPlanner.allowed(PrerollAudience.UNWATCHED, 0, 0))
        assertTrue(PrerollPlanner.allowed(PrerollAudience.ALL, 3, 0))

        assertTrue(PrerollPlanner.isLocalFile("/media/intro.mkv"))
        assertTrue(PrerollPlanner.isLocalFile("C:\\intro.mkv"))
        // A bare number or a bare name is not a file path; absolute Unix paths and drive-letter
        // paths are.
        assertFalse(PrerollPlanner.isLocalFile("12345"))
        assertFalse(PrerollPlanner.isLocalFile("intro"))

        // One preroll, then at most 2 of the 3 trailers, then the feature, with labels counted
        // from 1 within each kind; a negative maximum keeps no trailers.
        val q = PrerollPlanner.queue(listOf("p"), listOf("t1", "t2", "t3"), "f", 2)
        assertEquals(listOf("p", "t1", "t2", "f"), q.map { it.sourceId })
        assertEquals(listOf("Bonus 1", "Bande-annonce 1", "Bande-annonce 2", "Film"), q.map { it.label })
        assertEquals(listOf(ClipKind.PREROLL, ClipKind.FEATURE), PrerollPlanner.queue(listOf("p"), listOf("t"), "f", -1).map { it.kind })
    }

    @Test
    fun transcodeKeyInJsonAndXml() {
        // The JSON escapes its slashes, and its first key is not a transcode start, so it is
        // skipped.
        val json = """{"Metadata":[{"key":"file:\/\/x"},{"key":"\/video\/:\/transcode\/universal\/start?session=1&path=a"}]}"""
        assertEquals("/video/:/transcode/universal/start?session=1&path=a", DecisionReply.transcodeKey(json))
        val xml = """<Part key="/video/:/transcode/universal/file:///x"/><Part key="/video/:/transcode/universal/start.m3u8?s=2"/>"""
        // In XML the file key is passed over for the start key.
        assertEquals("/video/:/transcode/universal/start.m3u8?s=2", DecisionReply.transcodeKey(xml))
        assertNull(DecisionReply.transcodeKey("""{"key":"/library/parts/1"}"""))
    }

    @Test
    fun prefValueExtract() {
        assertEquals("a&b", PrefValue.extract("""<Setting id="CinemaTrailersPrerollID" value="a&amp;b"/>""", PrerollPlanner.PREF_ID))
        val json = """{"Setting":[{"id":"X","value":"no"},{"id":"CinemaTrailersPrerollID","label":"l","value":"C:\\pre\/roll \"1\""}]}"""
        // The &amp; entity and the JSON escapes for backslash, slash and quote are undone, and the
        // right id is found among several settings.
        assertEquals("C:\\pre/roll \"1\"", PrefValue.extract(json, PrerollPlanner.PREF_ID))
        assertNull(PrefValue.extract(json, "Missing"))
    }

    @Test
    fun chooseServersOrdersServersAndConnections() {
        fun conn(uri: String, local: Boolean, relay: Boolean = false) = PlexConnection(uri, local, relay)
        val shared = PlexResource("Shared", "c1", "tok1", false, "server", listOf(conn("http://s", true)))
        val mine = PlexResource(
            "Mine", "c2", "tok2", true, "client,server",
            listOf(conn("https://relay/", false, true), conn("https://remote", false), conn("", true), conn("http://local/", true)),
        )
        val noToken = PlexResource("X", "c3", "", true, "server", listOf(conn("http://x", true)))
        val player = PlexResource("P", "c4", "tok", true, "player", listOf(conn("http://p", true)))
        val blank = PlexResource("B", "c5", "tok", true, "server", listOf(conn("", true)))
        // shared is not owned; noToken has no token, player provides no server and blank has only
        // an empty URI, so those three drop, and the owned server comes first.
        val out = PlexClient("cid").chooseServers(listOf(shared, noToken, player, blank, mine))
        assertEquals(listOf("Mine", "Shared"), out.map { it.name })
        // The empty local URI is skipped and trailing slashes are trimmed; local becomes primary,
        // then remote and relay follow as alternates.
        assertEquals("http://local", out[0].uri)
        assertEquals(listOf("https://remote", "https://relay"), out[0].alternates)
    }

    private fun clip(title: String, lang: String = "", file: String = "") = Metadata(
        title = title,
        Media = listOf(MediaInfo(Part = listOf(MediaPart(file = file, Stream = listOf(StreamInfo(streamType = 2, languageCode = lang)))))),
    )

    @Test
    fun frenchClipsFirst() {
        assertTrue(clip("Trailer", lang = "fre").isFrenchClip())
        // A French audio code, a (VF) title or .fr. in the file name each mark a French clip; the
        // fr in Free does not.
        assertTrue(clip("Trailer (VF)").isFrenchClip())
        assertTrue(clip("Trailer", file = "/x/movie.fr.mkv").isFrenchClip())
        assertFalse(clip("Free Solo", lang = "eng", file = "/x/free.mkv").isFrenchClip())
        val sorted = listOf(clip("A"), clip("B", lang = "fra"), clip("C"), clip("D bande-annonce"))
            .sortedWith(ExtrasSortedByDescending())
        // French clips, by audio or title, go first; the rest keep their input order.
        assertEquals(listOf("B", "D bande-annonce", "A", "C"), sorted.map { it.title })
    }

    @Test
    fun imageAndFileUrls() {
        val client = PlexClient("cid")
        // A relative path gives a 240x360 transcode URL with the path form-encoded, then the
        // direct URL; the token's space becomes +.
        assertEquals(
            listOf("http://h:1/photo/:/transcode?width=240&height=360&minSize=1&upscale=1&url=%2Fthumb%2F1&X-Plex-Token=t+k", "http://h:1/thumb/1?X-Plex-Token=t+k"),
            client.thumbSources(server, "/thumb/1"),
        )
        // An absolute URL is used alone, and its token is percent-encoded.
        assertEquals(listOf("http://img/a.jpg?X-Plex-Token=t%20k"), client.thumbSources(server, "http://img/a.jpg"))
        assertEquals("http://img/a.jpg", client.wideSources(server, "http://img/a.jpg", 16, 9)[1])
        assertTrue(client.wideSources(server, "/art", 16, 9)[0].contains("width=16&height=9"))
        assertEquals("http://h:1/file.mkv?a=1&X-Plex-Token=t+k", client.fileUrl(server, "/file.mkv?a=1"))
        // Blank or null paths give no sources, and an empty path gives no file URL.
        assertTrue(client.thumbSources(server, " ").isEmpty() && client.wideSources(server, null).isEmpty())
        assertNull(client.fileUrl(server, ""))
    }

    @Test
    fun voteKeys() {
        val tags = listOf(TagItem("tvdb://3"), TagItem("imdb://tt2"), TagItem("tmdb://1"))
        // tmdb wins over imdb, imdb over tvdb, and any Guid tag over guid; nothing at all gives an
        // empty key.
        assertEquals("tmdb://1", VotesClient.communityKey(Metadata(guid = "plex://m", Guid = tags)))
        assertEquals("imdb://tt2", VotesClient.communityKey(Metadata(Guid = tags.take(2))))
        assertEquals("tvdb://3", VotesClient.communityKey(Metadata(Guid = tags.take(1))))
        assertEquals("plex://m", VotesClient.communityKey(Metadata(guid = "plex://m")))
        assertEquals("", VotesClient.communityKey(Metadata()))
        val hash = VotesClient.voterHash(42)
        // The hash is 32 lowercase hex digits, the same for the same id and different for another
        // id.
        assertTrue(hash.matches(Regex("[0-9a-f]{32}")))
        assertEquals(hash, VotesClient.voterHash(42))
        assertTrue(hash != VotesClient.voterHash(43))
        // Spaces are collapsed and only the first two words are kept, each cut to three capitals
        // plus •••.
        assertEquals("JOH••• RON•••", VotesClient.maskedName("  john   ronald smith"))
        assertEquals("", VotesClient.maskedName(" "))
    }

    @Test
    fun headersAfterConfigure() {
        PlexHeaders.configure("2.1", "Android", "14", "TV", "Salon")
        val withToken = PlexHeaders.apply(Request.Builder().url("http://h/"), "cid", "tok").build()
        assertEquals("2.1", withToken.header("X-Plex-Version"))
        assertEquals("Android", withToken.header("X-Plex-Platform"))
        assertEquals("TV", withToken.header("X-Plex-Device"))
        assertEquals("Salon", withToken.header("X-Plex-Device-Name"))
        assertEquals("cid", withToken.header("X-Plex-Client-Identifier"))
        assertEquals("tok", withToken.header("X-Plex-Token"))
        val anonymous = PlexHeaders.apply(Request.Builder().url("http://h/"), "cid", " ", deviceName = "Box").build()
        // A blank token adds no token header, and a deviceName argument overrides the configured
        // name.
        assertNull(anonymous.header("X-Plex-Token"))
        assertEquals("Box", anonymous.header("X-Plex-Device-Name"))
    }

    @Test
    fun hubOnHomeAndPersonalSections() {
        assertTrue(HubEntry(promotedToOwnHome = JsonPrimitive(true)).onHome)
        // promotedToOwnHome counts as on-home for true or "1", and not for 0 or when it is
        // missing.
        assertTrue(HubEntry(promotedToOwnHome = JsonPrimitive("1")).onHome)
        assertFalse(HubEntry(promotedToOwnHome = JsonPrimitive(0)).onHome)
        assertFalse(HubEntry().onHome)
        assertTrue(LibrarySection(type = "movie", agent = "tv.plex.agents.none").personal)
        // A movie section is personal with the none agent or the Plex Video Files Scanner; the
        // show section with the none agent is not.
        assertTrue(LibrarySection(type = "movie", scanner = "Plex Video Files Scanner").personal)
        assertFalse(LibrarySection(type = "show", agent = "tv.plex.agents.none").personal)
        assertFalse(LibrarySection(type = "movie", agent = "tv.plex.agents.movie", scanner = "Plex Movie").personal)
    }
}
