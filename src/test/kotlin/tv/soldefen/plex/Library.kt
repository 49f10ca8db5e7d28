/*
 * Builds one fixed media library for MediaServerStub: four sections, three films, a collection, a
 * film in a personal section, a show with one season and three episodes, clips, hubs and cinema
 * settings. Tests call stub() for a fresh server and endpoint() to address it. Their expected
 * titles and orders rest on the view counts, dates, offsets and ratings fixed here, so changing a
 * number here changes what many tests expect.
 */
package tv.soldefen.plex

import kotlinx.serialization.json.JsonPrimitive
import stubs.MediaServerStub
import tv.soldefen.plex.model.HubEntry
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.MarkerItem
import tv.soldefen.plex.model.MediaInfo
import tv.soldefen.plex.model.MediaPart
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.RoleItem
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.plex.model.ServerSetting
import tv.soldefen.plex.model.StreamInfo
import tv.soldefen.plex.model.TagItem
import tv.soldefen.plex.preroll.PrerollPlanner

/** A small library for the media-server stand-in, shared by the tests. */
object Library {
    /**
     * The token the stub accepts; endpoint() uses it by default, and the tests expect other tokens
     * to be refused.
     */
    const val TOKEN = "server-token"

    /**
     * lastViewedAt is addedAt / 10, so Alpha 10, Gamma 20 and Beta 30; year is 2000 plus the key's
     * length, and every film shares the role with id 7.
     */
    private fun movie(key: String, title: String, genre: String, views: Int, added: Long, rating: Float, offset: Long = 0) = Metadata(
        librarySectionID = 1, ratingKey = key, key = "/library/metadata/$key", title = title, type = "movie", year = 2000 + key.length,
        Genre = listOf(TagItem(genre)), viewCount = views, addedAt = added, lastViewedAt = added / 10, audienceRating = rating,
        Role = listOf(RoleItem(id = 7, tag = "Ana Lima")), viewOffset = offset,
    )

    /**
     * Episodes hang from season "20" and show "10"; only the first has a view, which makes the
     * second the show's next episode.
     */
    private fun episode(key: String, index: Int, views: Int) = Metadata(
        librarySectionID = 2, ratingKey = key, title = "Épisode $index", type = "episode", index = index, parentIndex = 1,
        parentRatingKey = "20", grandparentRatingKey = "10", viewCount = views,
    )

    /**
     * Part 11 starts with audio 101 selected; 102 is the other audio track and 103 is the only
     * streamType 3 track, used as the subtitle.
     */
    private val streams = listOf(StreamInfo(id = 101, streamType = 2, languageCode = "eng", selected = true),
        StreamInfo(id = 102, streamType = 2, languageCode = "fra"), StreamInfo(id = 103, streamType = 3, languageCode = "fra"))

    val items = listOf(
        movie("1", "Alpha", "Action", 3, 100, 6f).copy(
            Media = listOf(MediaInfo(Part = listOf(MediaPart(id = 11, file = "/m/alpha.mkv", Stream = streams)))),
            Marker = listOf(MarkerItem("intro", 0, 60000)),
        ),
        movie("2", "Beta", "Comedy", 0, 300, 9f, offset = 5000),
        movie("3", "Gamma", "Drama", 1, 200, 7f),
        Metadata(librarySectionID = 1, ratingKey = "4", title = "Saga", type = "collection"),
        Metadata(librarySectionID = 5, ratingKey = "6", title = "Vacances", type = "movie", Role = listOf(RoleItem(id = 7))),
        Metadata(librarySectionID = 2, ratingKey = "10", title = "Série", type = "show"),
        Metadata(librarySectionID = 2, ratingKey = "20", title = "Saison 1", type = "season", index = 1, parentRatingKey = "10"),
        episode("21", 1, 1), episode("22", 2, 0), episode("23", 3, 0),
    )

    /**
     * The language sits on the clip's single audio stream, which is where the French-first
     * ordering of extras looks.
     */
    fun clip(key: String, title: String, lang: String) = Metadata(ratingKey = key, title = title, type = "clip", extraType = 1,
        Media = listOf(MediaInfo(Part = listOf(MediaPart(Stream = listOf(StreamInfo(streamType = 2, languageCode = lang)))))))

    /**
     * Section 5 has the none agent and counts as personal; section 1's first hub carries the first
     * three films; the preroll setting holds two paths split by a semicolon and the audience
     * setting is "1".
     */
    fun stub() = MediaServerStub(
        TOKEN,
        listOf(LibrarySection("1", "Films", "movie", "tv.plex.agents.movie"), LibrarySection("2", "Séries", "show"),
            LibrarySection("3", "Photos", "photo"), LibrarySection("5", "Perso", "movie", "tv.plex.agents.none")),
        items,
        extras = mapOf("1" to listOf(clip("e1", "Trailer", "eng"), clip("e2", "Teaser", "eng"), clip("e3", "Bande-annonce", "fra")),
            "3" to listOf(clip("e4", "Trailer Gamma", "eng"))),
        hubs = mapOf("1" to listOf(HubEntry("movie.recent", "Récents", promotedToOwnHome = JsonPrimitive(true), Metadata = items.take(3)),
            HubEntry("movie.genre", "Genres", promotedToOwnHome = JsonPrimitive(false)))),
        settings = listOf(ServerSetting(PrerollPlanner.PREF_ID, "/pre/a.mp4;/pre/b.mp4"), ServerSetting(PrerollPlanner.PREF_AUDIENCE, "1")),
    )

    fun endpoint(stub: MediaServerStub, token: String = TOKEN) = ServerEndpoint("Salon", "machine", token, stub.url, true)
}
