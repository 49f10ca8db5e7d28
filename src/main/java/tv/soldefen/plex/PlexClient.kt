package tv.soldefen.plex

import java.net.URLEncoder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import tv.soldefen.plex.model.DirectoryBox
import tv.soldefen.plex.model.GenreBox
import tv.soldefen.plex.model.GenreEntry
import tv.soldefen.plex.model.HubBox
import tv.soldefen.plex.model.HubEntry
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.MetadataBox
import tv.soldefen.plex.model.PlexResource
import tv.soldefen.plex.model.RoleItem
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.plex.model.SettingBox
import tv.soldefen.plex.model.Wrapped

/**
 * Talks to plex.tv (account + resources) and to the chosen media server.
 * The caller passes the auth token in each call.
 */
class PlexClient(
    private val clientId: String,
    private val deviceName: String = PlexHeaders.deviceName,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json {
        /**
         * Unknown fields are ignored. Nulls or invalid values for non-nullable fields with
         * defaults take the default instead of failing the decode.
         */
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    },
) {
    // Called on the thread running the request, after every chunk, with (bytes read so far,
    // total). Total is -1 when the length is unknown. Exceptions thrown by the callback are
    // swallowed.
    @Volatile var onBytes: ((Long, Long) -> Unit)? = null

    // Daemon threads, so pending probes never keep the process alive. A cached pool grows to one
    // thread per concurrent probe.
    private val probePool: ExecutorService = Executors.newCachedThreadPool { Thread(it, "plex-reach").apply { isDaemon = true } }

    /** Lists all resources (servers, players, devices) linked to the account. */
    fun resources(token: String): List<PlexResource> {
        val url = "https://plex.tv/api/v2/resources".toHttpUrl().newBuilder()
            .addQueryParameter("includeHttps", "1")
            .addQueryParameter("includeRelay", "1")
            .build()
        val body = get(url.toString(), token)
        val el = json.parseToJsonElement(body)
        // Any non-array payload gives an empty list.
        return if (el is JsonArray) {
            json.decodeFromJsonElement(ListSerializer(PlexResource.serializer()), el)
        } else emptyList()
    }

    /** The account's display name, best effort. */
    fun accountName(token: String): String? = account(token)?.name

    /** The Plex.tv account name and its numeric id, best effort. */
    fun account(token: String): PlexAccount? = runCatching {
        // Derived clients share the base client's connection pool, with shorter timeouts for this
        // lookup.
        val client = http.newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
        val req = PlexHeaders.apply(
            Request.Builder().url("https://plex.tv/api/v2/user").get(),
            clientId, token, deviceName,
        ).header("Accept", "application/json").build()
        // A non-2xx status or an empty body gives null rather than an exception.
        val body = client.newCall(req).execute().use { if (!it.isSuccessful) null else it.body?.string() }
            ?: return@runCatching null
        val o = json.parseToJsonElement(body).jsonObject
        val name = listOf("title", "friendlyName", "username", "email")
            .firstNotNullOfOrNull { key -> o[key]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() } }
            .orEmpty()
        // An account is returned only when "id" parses as a number. The name may be empty when
        // none of the listed fields is set.
        o["id"]?.jsonPrimitive?.longOrNull?.let { PlexAccount(it, name) }
    }.getOrNull()

    fun invites(token: String): List<PlexInvite> {
        val req = PlexHeaders.apply(
            Request.Builder().url("https://plex.tv/api/invites/requests").get(),
            clientId, token, deviceName,
        ).header("Accept", "application/xml").build()
        // Throws PlexHttpException on a non-2xx status. A missing body is parsed as "", which
        // yields no invites.
        val body = http.newCall(req).execute().use { if (!it.isSuccessful) throw PlexHttpException(it.code); it.body?.string() ?: "" }
        // Matches both self-closing <Invite .../> and paired <Invite>...</Invite> elements. Group
        // 2 is empty for the self-closing form. DOT_MATCHES_ALL lets the inner part span lines.
        val block = Regex("""<Invite\b([^>]*?)(?:/>|>(.*?)</Invite>)""", RegexOption.DOT_MATCHES_ALL)
        return block.findAll(body).mapNotNull(::inviteFrom).toList()
    }

    fun acceptInvite(token: String, invite: PlexInvite) {
        // PUT needs a body in OkHttp, so an empty one is sent below.
        val url = "https://plex.tv/api/invites/requests/${invite.id}".toHttpUrl().newBuilder()
            .addQueryParameter("friend", if (invite.friend) "1" else "0")
            .addQueryParameter("home", if (invite.home) "1" else "0")
            .addQueryParameter("server", if (invite.server) "1" else "0")
            .build()
        val req = PlexHeaders.apply(
            Request.Builder().url(url).put(ByteArray(0).toRequestBody()),
            clientId, token, deviceName,
        ).build()
        http.newCall(req).execute().use { if (!it.isSuccessful) throw PlexHttpException(it.code) }
    }

    /** Given resources, returns the media servers with a token (owned ones first), each with its best endpoint first. */
    fun chooseServers(resources: List<PlexResource>): List<ServerEndpoint> =
        (resources.filter { it.isServer && it.accessToken.isNotBlank() }
            .let { s -> s.filter { it.owned } + s.filter { !it.owned } })
            .mapNotNull { res ->
                val conns = res.connections.filter { it.uri.isNotBlank() }
                    .sortedWith(ChooseServersThenBy(ChooseServersCompareBy()))
                // A server whose connections all have blank URIs is dropped from the result.
                val best = conns.firstOrNull() ?: return@mapNotNull null
                ServerEndpoint(
                    name = res.name.ifBlank { "Serveur" },
                    clientIdentifier = res.clientIdentifier,
                    accessToken = res.accessToken,
                    uri = best.uri.trimEnd('/'),
                    owned = res.owned,
                    alternates = conns.drop(1).map { it.uri.trimEnd('/') }.distinct(),
                )
            }

    /**
     * Probes the server's URI and its alternates in parallel (`/identity`).
     * Returns the server with the first reachable URI, in candidate order,
     * or null if none answers.
     */
    fun reach(server: ServerEndpoint): ServerEndpoint? {
        val client = http.newBuilder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build()
        val candidates = (listOf(server.uri) + server.alternates).distinct()
        val futures = candidates.map { uri ->
            CompletableFuture.supplyAsync({
                runCatching {
                    val req = PlexHeaders.apply(
                        Request.Builder().url("$uri/identity").get(),
                        clientId, server.accessToken, deviceName,
                    ).build()
                    client.newCall(req).execute().use { it.isSuccessful }
                }.getOrDefault(false)
            }, probePool)
        }
        // Futures are awaited in candidate order, not completion order, so a faster later URI
        // never wins over an earlier one that also answers. Each probe is bounded by the 3 s
        // connect and 5 s read timeouts, and the probes run in parallel.
        for ((i, fu) in futures.withIndex()) {
            if (runCatching { fu.get() }.getOrDefault(false)) {
                val uri = candidates[i]
                // The winning URI becomes the primary, and every other candidate, including the
                // old primary, stays as an alternate in its original order.
                return server.copy(uri = uri, alternates = candidates.filter { it != uri })
            }
        }
        return null
    }

    /** Library sections (movies and shows only). */
    fun sections(server: ServerEndpoint): List<LibrarySection> {
        val body = get("${server.uri}/library/sections", server.accessToken)
        return json.decodeFromString(Wrapped.serializer(DirectoryBox.serializer()), body)
            .MediaContainer?.Directory.orEmpty()
            .filter { it.type == "movie" || it.type == "show" }
    }

    /** "Continue watching" items for a given library section. */
    fun onDeck(server: ServerEndpoint, sectionKey: String): List<Metadata> =
        metadataList(get("${server.uri}/library/sections/$sectionKey/onDeck", server.accessToken))

    /** "Recently added" from a given library section. */
    fun recentlyAdded(server: ServerEndpoint, sectionKey: String, size: Int = 24): List<Metadata> =
        metadataList(get(sized("${server.uri}/library/sections/$sectionKey/recentlyAdded", size), server.accessToken))

    /** The section's hub declaration. */
    fun sectionHubs(server: ServerEndpoint, sectionKey: String, count: Int = 24): List<HubEntry> =
        json.decodeFromString(
            Wrapped.serializer(HubBox.serializer()),
            get("${server.uri}/hubs/sections/$sectionKey?count=$count", server.accessToken),
        ).MediaContainer?.Hub.orEmpty()

    /** Hub declarations of a section as managed on the server (`/hubs/sections/<key>/manage`). */
    fun homeHubs(server: ServerEndpoint, sectionKey: String): List<HubEntry> =
        json.decodeFromString(
            Wrapped.serializer(HubBox.serializer()),
            get("${server.uri}/hubs/sections/$sectionKey/manage", server.accessToken),
        ).MediaContainer?.Hub.orEmpty()

    /** The most-watched items in a section (sort by play count, desc). */
    fun mostWatched(server: ServerEndpoint, sectionKey: String): List<Metadata> =
        metadataList(get(sized("${server.uri}/library/sections/$sectionKey/all?sort=viewCount:desc"), server.accessToken))

    /** The section's watched items, most recent first (`unwatched=0` → played). */
    fun watched(server: ServerEndpoint, sectionKey: String): List<Metadata> =
        metadataList(
            get(sized("${server.uri}/library/sections/$sectionKey/all?unwatched=0&sort=lastViewedAt:desc"), server.accessToken),
        )

    /** Collections of a section. */
    fun collections(server: ServerEndpoint, sectionKey: String): List<Metadata> =
        metadataList(get("${server.uri}/library/sections/$sectionKey/collections", server.accessToken))

    /** This show's On Deck episode (the next one to watch), null if none. */
    fun showOnDeck(server: ServerEndpoint, showKey: String): Metadata? =
        runCatching {
            // Any failure, including an HTTP error or a bad payload, gives null.
            metadataList(get("${server.uri}/library/metadata/$showKey/onDeck", server.accessToken)).firstOrNull()
        }.getOrNull()

    /** All of a show's episodes, in order (allLeaves spans every season). */
    fun allEpisodes(server: ServerEndpoint, showKey: String): List<Metadata> =
        metadataList(get("${server.uri}/library/metadata/$showKey/allLeaves", server.accessToken))

    /**
     * Wide (16:9) image candidates for a path: first a server-resized frame,
     * then the raw image. Callers try them in order.
     */
    fun wideSources(server: ServerEndpoint, path: String?, width: Int = 320, height: Int = 180): List<String> {
        if (path.isNullOrBlank()) return emptyList()
        // URLEncoder form-encodes, so a space becomes '+', which is read as a space in query
        // values.
        val token = URLEncoder.encode(server.accessToken, Charsets.UTF_8.name())
        val encodedPath = URLEncoder.encode(path, Charsets.UTF_8.name())
        val resized =
            "${server.uri}/photo/:/transcode?width=$width&height=$height&minSize=1&upscale=1&url=$encodedPath&X-Plex-Token=$token"
        // A path that is already a full URL is returned unchanged, without the token.
        val raw = if (path.startsWith("http")) path else "${server.uri}$path?X-Plex-Token=$token"
        return listOf(resized, raw)
    }

    /** Adds the paging params. */
    private fun sized(url: String, size: Int = 24): String =
        url + (if ("?" in url) "&" else "?") + "X-Plex-Container-Start=0&X-Plex-Container-Size=$size"

    /** All the items from a section. */
    fun items(server: ServerEndpoint, sectionKey: String): List<Metadata> {
        val body = get("${server.uri}/library/sections/$sectionKey/all", server.accessToken)
        return metadataList(body)
    }

    /** Like [items] but also returns the section's collections as entries (`includeCollections=1`). */
    fun itemsWithCollections(server: ServerEndpoint, sectionKey: String): List<Metadata> {
        val body = get("${server.uri}/library/sections/$sectionKey/all?includeCollections=1", server.accessToken)
        return metadataList(body)
    }

    /** Number of items in a section, from the MediaContainer header (size 0 → no payload). */
    fun totalSize(server: ServerEndpoint, sectionKey: String): Int =
        runCatching {
            // Size 0 asks for the container header only. A failed call or a missing totalSize both
            // give -1, so 0 means an empty section.
            val body = get(sized("${server.uri}/library/sections/$sectionKey/all", size = 0), server.accessToken)
            json.parseToJsonElement(body).jsonObject["MediaContainer"]
                ?.jsonObject?.get("totalSize")?.jsonPrimitive?.intOrNull ?: -1
        }.getOrDefault(-1)

    /** Genres present in a section's library. */
    fun genres(server: ServerEndpoint, sectionKey: String): List<GenreEntry> =
        json.decodeFromString(
            Wrapped.serializer(GenreBox.serializer()),
            get("${server.uri}/library/sections/$sectionKey/genre", server.accessToken),
        ).MediaContainer?.Directory.orEmpty()
            .filter { it.key.isNotBlank() && it.title.isNotBlank() }

    /**
     * Items of a section matching ANY of the given genre keys (one fetch).
     * [size] caps the payload (0 → full list).
     */
    fun itemsByGenre(server: ServerEndpoint, sectionKey: String, genreKeys: List<String>, size: Int = 0): List<Metadata> {
        // Keys are joined with commas into a single genre parameter; per the method's contract, an
        // item matches when it has any of them.
        val keys = genreKeys.joinToString(",") { URLEncoder.encode(it, Charsets.UTF_8.name()) }
        val url = "${server.uri}/library/sections/$sectionKey/all?genre=$keys"
        // A size of 0 or less fetches the whole section, with no paging parameters.
        return metadataList(get(if (size > 0) sized(url, size) else url, server.accessToken))
    }

    /** Direct children of an item: episodes of a season, seasons of a show. */
    fun children(server: ServerEndpoint, ratingKey: String): List<Metadata> {
        val body = get("${server.uri}/library/metadata/$ratingKey/children", server.accessToken)
        return metadataList(body)
    }

    /**
     * Full item metadata. [markers] adds the intro/credits markers
     * (`includeMarkers=1`). Requested in French.
     */
    fun metadata(server: ServerEndpoint, ratingKey: String, markers: Boolean = false): Metadata? {
        val url = "${server.uri}/library/metadata/$ratingKey" + if (markers) "?includeMarkers=1" else ""
        return metadataList(get(url, server.accessToken, language = "fr")).firstOrNull()
    }

    /** Extras attached to an item (trailers, featurettes…), requested in French. */
    fun extras(server: ServerEndpoint, ratingKey: String): List<Metadata> {
        val body = get("${server.uri}/library/metadata/$ratingKey/extras", server.accessToken, language = "fr")
        // French clips first; sorting is stable, so the others keep the server's order.
        return metadataList(body).sortedWith(ExtrasSortedByDescending())
    }

    /**
     * Current value of one of the SERVER's preferences (`/:/prefs`), null when
     * the endpoint is unreachable. A typed decode is tried first; when it fails
     * or gives no value, [PrefValue] extracts it from the raw payload.
     */
    fun preference(server: ServerEndpoint, id: String): String? = runCatching {
        val raw = get("${server.uri}/:/prefs", server.accessToken)
        val fromJson = runCatching {
            json.decodeFromString(Wrapped.serializer(SettingBox.serializer()), raw)
                .MediaContainer?.Setting.orEmpty()
                .firstOrNull { it.id.equals(id, true) }?.value
        }.getOrNull()
        // A value found in the typed decode, if not blank, wins over the raw-payload extraction.
        if (!fromJson.isNullOrBlank()) fromJson else PrefValue.extract(raw, id)
    }.getOrNull()

    /**
     * Builds the trailer playQueue of an item (`POST /playQueues`).
     * `extrasPrefixCount` is the number of leading extras to include
     * (0 → main item only). The response's elements are the queue entries,
     * in playback order.
     */
    fun cinemaQueue(server: ServerEndpoint, ratingKey: String, trailerCount: Int): List<Metadata> {
        val uri = "server://${server.clientIdentifier}" +
            "/com.plexapp.plugins.library/library/metadata/$ratingKey"
        val url = "${server.uri}/playQueues".toHttpUrl().newBuilder()
            .addQueryParameter("type", "video")
            .addQueryParameter("uri", uri)
            .addQueryParameter("continuous", "0")
            .addQueryParameter("shuffle", "0")
            .addQueryParameter("repeat", "0")
            .addQueryParameter("includeChapters", "1")
            .addQueryParameter("includeRelated", "0")
            .addQueryParameter("extrasPrefixCount", trailerCount.coerceAtLeast(0).toString())
            .build()
        return metadataList(post(url.toString(), server.accessToken))
    }

    /** Reports player state to the server (best effort). */
    fun timeline(server: ServerEndpoint, ratingKey: String, state: String, timeMs: Long, durationMs: Long, sessionId: String = "") {
        val url = "${server.uri}/:/timeline".toHttpUrl().newBuilder()
            .addQueryParameter("ratingKey", ratingKey)
            .addQueryParameter("key", "/library/metadata/$ratingKey")
            .addQueryParameter("state", state)
            .addQueryParameter("hasMDE", "1")
            .addQueryParameter("time", timeMs.coerceAtLeast(0).toString())
            .addQueryParameter("duration", durationMs.coerceAtLeast(0).toString())
            .build()
        // The session header is sent only when a session id is given.
        val extra = if (sessionId.isBlank()) emptyMap() else mapOf("X-Plex-Session-Identifier" to sessionId)
        runCatching { get(url.toString(), server.accessToken, extraHeaders = extra) }
    }

    /** Marks an item watched / unwatched (scrobble / unscrobble). */
    fun setWatched(server: ServerEndpoint, ratingKey: String, watched: Boolean) {
        val action = if (watched) "scrobble" else "unscrobble"
        val url = "${server.uri}/:/$action?identifier=com.plexapp.plugins.library&key=$ratingKey"
        get(url, server.accessToken)
    }

    /** Removes an item from "Continue watching". */
    fun removeFromContinueWatching(server: ServerEndpoint, ratingKey: String) {
        get("${server.uri}/actions/removeFromContinueWatching?ratingKey=$ratingKey", server.accessToken, method = "PUT")
    }

    /** Deletes an item from the library. */
    fun deleteItem(server: ServerEndpoint, ratingKey: String) {
        get("${server.uri}/library/metadata/$ratingKey", server.accessToken, method = "DELETE")
    }

    /** Stops a server-side transcode session (fire-and-forget). */
    fun stopTranscode(server: ServerEndpoint, session: String) {
        if (session.isBlank()) return
        val url = "${server.uri}/video/:/transcode/universal/stop".toHttpUrl().newBuilder()
            .addQueryParameter("session", session).build()
        runCatching { get(url.toString(), server.accessToken) }
    }

    /** Switches the audio track of the part (PUT the part with the `audioStreamID`). */
    fun setAudioStream(server: ServerEndpoint, partId: Long, streamId: Int) {
        // Non-positive ids return silently. The response status is ignored.
        if (partId <= 0 || streamId <= 0) return
        val url = "${server.uri}/library/parts/$partId".toHttpUrl().newBuilder()
            .addQueryParameter("audioStreamID", streamId.toString())
            .addQueryParameter("allParts", "1")
            .build()
        val req = PlexHeaders.apply(Request.Builder().url(url).put(ByteArray(0).toRequestBody()), clientId, server.accessToken, deviceName).build()
        http.newCall(req).execute().use { /* best effort */ }
    }

    /**
     * Selects the subtitle track (`subtitleStreamID`, 0 = off) directly on the
     * part. Returns whether the request succeeded.
     */
    fun setSubtitleStream(server: ServerEndpoint, partId: Long, streamId: Int): Boolean {
        // streamId 0 is allowed because it turns subtitles off. Only negative ids or a
        // non-positive part are rejected.
        if (partId <= 0 || streamId < 0) return false
        val url = "${server.uri}/library/parts/$partId".toHttpUrl().newBuilder()
            .addQueryParameter("subtitleStreamID", streamId.toString())
            .addQueryParameter("allParts", "1")
            .build()
        val req = PlexHeaders.apply(Request.Builder().url(url).put(ByteArray(0).toRequestBody()), clientId, server.accessToken, deviceName).build()
        return http.newCall(req).execute().use { it.isSuccessful }
    }

    /**
     * Actor profile: biography (French priority) and filmography taken
     * from Plex Discover (plex.tv cloud), with the [server]'s own actor filter
     * as fallback ([PersonInfo.worksInLibrary]). Best effort per source.
     */
    fun person(server: ServerEndpoint, role: RoleItem, accountToken: String): PersonInfo {
        var bio = ""
        var works: List<PersonWork> = emptyList()
        var inLibrary = false

        // 1) Discover (plex.tv) — biography + filmography (French metadata
        //    via X-Plex-Language). Needs the account token and the cast entry's
        //    Discover key.
        val tagKey = role.tagKey.trim()
        // Discover needs both the cast entry's key and the account token. Without either, bio and
        // works stay empty here.
        if (tagKey.isNotBlank() && accountToken.isNotBlank()) {
            val quick = http.newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .build()
            bio = runCatching {
                personCloud(tagKey, quick, accountToken, "")
                    .firstOrNull()
                    ?.get("summary")?.jsonPrimitive?.contentOrNull.orEmpty()
            }.getOrDefault("")
            // Only movie and show entries with a non-blank title are kept, capped at 12. A thumb
            // is kept only when it is an absolute http(s) URL.
            works = runCatching {
                personCloud(tagKey, quick, accountToken, "/media")
                    .filter { m ->
                        val type = m["type"]?.jsonPrimitive?.contentOrNull.orEmpty()
                        type == "movie" || type == "show"
                    }
                    .mapNotNull { m ->
                        m["title"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                            ?: return@mapNotNull null
                        PersonWork(
                            title = m["title"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                            year = m["year"]?.jsonPrimitive?.intOrNull ?: 0,
                            images = m["thumb"]?.jsonPrimitive?.contentOrNull
                                ?.takeIf { it.startsWith("http") }?.let(::listOf).orEmpty(),
                        )
                    }
                    .take(12)
            }.getOrDefault(emptyList())
        }

        // 2) Server fallback — only when Discover gave no filmography:
        //    the library's own actor filter over the non-personal sections.
        if (works.isEmpty() && role.id > 0) {
            // Each section is fetched under its own runCatching, so one failing section drops only
            // its own items. Each section gives up to 12 items, and the merge is sorted by audience
            // rating, highest first, and capped at 12.
            works = runCatching {
                sections(server)
                    .filter { !it.personal }
                    .flatMap { section ->
                        runCatching {
                            metadataList(
                                get(sized("${server.uri}/library/sections/${section.key}/all?actor=${role.id}", 12), server.accessToken),
                            )
                        }.getOrDefault(emptyList())
                    }
                    .sortedWith(PersonSortedByDescending())
                    .take(12)
                    .map { PersonWork(it.title, it.year, thumbSources(server, it.thumb)) }
            }.getOrDefault(emptyList())
            // inLibrary is true only when the server fallback found works. Discover results never
            // set it.
            inLibrary = works.isNotEmpty()
        }

        // 3) French Wikipedia biography when the source bio is empty or looks
        //    English; the original bio is kept as the alternate.
        var englishBio = ""
        var wiki = false
        // The Wikipedia bio replaces the source bio only when one was found. Otherwise the
        // original bio is kept and englishBio stays empty.
        if (bio.isBlank() || looksEnglish(bio)) {
            frenchBio(role.tag)?.let { fr ->
                englishBio = bio.trim()
                bio = fr
                wiki = true
            }
        }

        return PersonInfo(bio = bio.trim(), works = works, worksInLibrary = inLibrary, altBio = englishBio, fromWikipedia = wiki)
    }

    /** Rough language guess: true when common English words (at least two) outnumber French ones. */
    private fun looksEnglish(text: String): Boolean {
        val t = text.lowercase()
        val words = t.split(Regex("[^a-z\u00e0-\u00ff']+")).filter { it.isNotEmpty() }
        val en = words.count { it in setOf("the", "and", "was", "is", "he", "she", "his", "her", "with", "for", "who", "known", "born", "american", "british") }
        val fr = words.count { it in setOf("le", "la", "les", "est", "était", "il", "elle", "son", "sa", "avec", "pour", "qui", "connu", "né", "née", "américain", "britannique", "des", "une") }
        // Example: "He was born in London and is known for..." counts he, was, born, and, is,
        // known and for, giving 7 English words to 0 French, so it returns true. A single English
        // word never counts as English.
        return en >= 2 && en > fr
    }

    /**
     * Full French article text via the MediaWiki API (plain text, wiki
     * sections): cut before the bibliographic/reference sections and
     * filmographies, capped at ~2 500 chars. Null on any failure.
     */
    private fun fullWikiText(quick: OkHttpClient, title: String): String? = runCatching {
        if (title.isBlank()) return@runCatching null
        val url = "https://fr.wikipedia.org/w/api.php".toHttpUrl().newBuilder()
            .addQueryParameter("action", "query")
            .addQueryParameter("prop", "extracts")
            .addQueryParameter("explaintext", "1")
            .addQueryParameter("exsectionformat", "wiki")
            .addQueryParameter("redirects", "1")
            .addQueryParameter("titles", title)
            .addQueryParameter("format", "json")
            .addQueryParameter("formatversion", "2")
            .build()
        val req = Request.Builder().url(url).get()
            .header("User-Agent", "SoldeFen/${PlexHeaders.VERSION} (Android TV)")
            .build()
        val body = quick.newCall(req).execute().use { if (!it.isSuccessful) null else it.body?.string() }
            ?: return@runCatching null
        val extract = json.parseToJsonElement(body).jsonObject["query"]?.jsonObject
            ?.get("pages")?.jsonArray?.firstOrNull()?.jsonObject
            ?.get("extract")?.jsonPrimitive?.contentOrNull.orEmpty()
        val stop = setOf(
            "filmographie", "notes et références", "références", "notes", "liens externes",
            "voir aussi", "bibliographie", "discographie", "distinctions", "récompenses",
            "publications", "théâtre", "cinéma", "télévision", "doublage", "ouvrages",
            "sources", "annexes",
        )
        val heading = Regex("""^=+\s*(.*?)\s*=+$""")
        val kept = ArrayList<String>()
        for (raw in extract.lines()) {
            val line = raw.trim()
            val h = heading.find(line)
            if (h != null) {
                // The first heading in the stop list ends the text. Any other heading line is
                // dropped, and the paragraphs under it are still kept.
                if (h.groupValues[1].lowercase() in stop) break
                continue
            }
            // Lines under 40 chars, such as captions, list items and empty lines, are left out of
            // the bio.
            if (line.length >= 40) kept += line
        }
        if (kept.isEmpty()) return@runCatching null
        val out = StringBuilder()
        for (p in kept) {
            // The first paragraph is always kept, however long. After that, a paragraph that would
            // push the total past 2500 chars ends the loop, so the joined text passes 2600 only
            // when the first paragraph alone is that long.
            if (out.isNotEmpty() && out.length + p.length > 2500) break
            if (out.isNotEmpty()) out.append("\n\n")
            out.append(p)
        }
        var text = out.toString()
        // A long text is cut after the last ". " within the first 2500 chars when that point lies
        // past 400 chars. Otherwise it is hard-cut at 2500, which keeps a very short first
        // sentence from becoming the whole bio.
        if (text.length > 2600) {
            val cut = text.take(2500).lastIndexOf(". ")
            text = if (cut > 400) text.take(cut + 1) else text.take(2500)
        }
        // Returns null when fewer than 60 chars survive, so the caller falls back to the summary
        // extract.
        text.takeIf { it.length >= 60 }
    }.getOrNull()

    /**
     * French Wikipedia biography of a person, best effort. The page must be a
     * "standard" one whose description or opening mentions one of the trade
     * words; its full text is then preferred over the summary extract.
     */
    private fun frenchBio(name: String): String? {
        val clean = name.trim()
        if (clean.isBlank()) return null
        val quick = http.newBuilder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build()
        // the bare name first, then the job-qualified page titles
        val titles = listOf("", " (acteur)", " (actrice)", " (réalisateur)", " (réalisatrice)")
        val words = setOf(
            "acteur", "actrice", "réalisat", "scénarist", "comédien", "chanteu",
            "producteur", "productrice", "humorist", "mannequin", "doublage",
            "animateur", "animatrice", "musicien", "compositeur", "personnalité",
            "cascadeur", "danseu", "auteur", "autrice", "écrivain",
        )
        for (suffix in titles) {
            // one summary fetch per variant; its description tells a person from a homonym
            val slug = URLEncoder.encode((clean + suffix).replace(' ', '_'), "UTF-8").replace("+", "%20")
            runCatching {
                val req = Request.Builder().url("https://fr.wikipedia.org/api/rest_v1/page/summary/$slug?redirect=true").get()
                    .header("User-Agent", "SoldeFen/${PlexHeaders.VERSION} (Android TV)")
                    .header("Accept", "application/json")
                    .build()
                val body = quick.newCall(req).execute().use { if (!it.isSuccessful) null else it.body?.string() }
                    ?: return@runCatching null
                val root = json.parseToJsonElement(body).jsonObject
                // Only "standard" pages qualify, which rules out disambiguation and other
                // non-article pages.
                if (root["type"]?.jsonPrimitive?.contentOrNull != "standard") return@runCatching null
                val desc = root["description"]?.jsonPrimitive?.contentOrNull.orEmpty().lowercase()
                val extract = root["extract"]?.jsonPrimitive?.contentOrNull.orEmpty().trim()
                if (extract.length < 60) return@runCatching null
                val head = extract.take(400).lowercase()
                // Entries such as "réalisat", "chanteu" and "danseu" are stems, so they match both
                // masculine and feminine forms. The first variant that passes returns at once, and
                // later suffixes are not tried.
                if (words.none { desc.contains(it) || head.contains(it) }) return@runCatching null
                // Uses the page's own title from the summary, which follows redirects, to fetch
                // the full text. It falls back to the summary extract when that fetch yields
                // nothing.
                fullWikiText(quick, root["title"]?.jsonPrimitive?.contentOrNull.orEmpty()) ?: extract
            }.getOrNull()?.let { return it }
        }
        return null
    }

    /** URL of a server file with the token appended; [path] may already be a full URL. */
    fun fileUrl(server: ServerEndpoint, path: String?): String? {
        if (path.isNullOrBlank()) return null
        // A full-URL path is kept as-is. Otherwise the path is appended to the server URI with any
        // trailing slash removed.
        val base = if (path.startsWith("http")) path else "${server.uri.trimEnd('/')}$path"
        // The token joins an existing query with '&', or starts a new one with '?'.
        val sep = if ("?" in base) "&" else "?"
        return "$base${sep}X-Plex-Token=${URLEncoder.encode(server.accessToken, Charsets.UTF_8.name())}"
    }

    /**
     * Image URLs for a thumbnail, best option first: the resized copy via the
     * transcoder, then the raw file as a fallback.
     */
    fun thumbSources(server: ServerEndpoint, path: String?): List<String> {
        if (path.isNullOrBlank()) return emptyList()
        // toHttpUrl throws on a malformed URL. The token is added already encoded by HttpUrl.
        if (path.startsWith("http")) {
            // a full URL: no transcoder, only the token added as a query parameter
            return listOf(path.toHttpUrl().newBuilder().addQueryParameter("X-Plex-Token", server.accessToken).build().toString())
        }
        val token = URLEncoder.encode(server.accessToken, Charsets.UTF_8.name())
        val encodedPath = URLEncoder.encode(path, Charsets.UTF_8.name())
        // Posters are 2:3, hence 240x360.
        val resized = "${server.uri}/photo/:/transcode?width=240&height=360&minSize=1&upscale=1&url=$encodedPath&X-Plex-Token=$token"
        val raw = "${server.uri}$path?X-Plex-Token=$token"
        return listOf(resized, raw)
    }

    private fun metadataList(body: String): List<Metadata> =
        json.decodeFromString(Wrapped.serializer(MetadataBox.serializer()), body).MediaContainer?.Metadata.orEmpty()

    private fun post(url: String, token: String): String = get(url, token, methodPost = true)

    private fun get(
        url: String,
        token: String,
        methodPost: Boolean = false,
        method: String = if (methodPost) "POST" else "GET",
        language: String? = null,
        extraHeaders: Map<String, String> = emptyMap(),
    ): String {
        val builder = Request.Builder().url(url)
        // Any method other than PUT, POST or DELETE is sent as GET. PUT and POST get an empty body
        // because OkHttp requires one for them.
        val withMethod = when (method) {
            "PUT" -> builder.put(ByteArray(0).toRequestBody())
            "POST" -> builder.post(ByteArray(0).toRequestBody())
            "DELETE" -> builder.delete()
            else -> builder.get()
        }
        val req = PlexHeaders.apply(withMethod, clientId, token, deviceName)
        // per-request metadata language
        if (!language.isNullOrBlank()) req.header("X-Plex-Language", language)
        for ((k, v) in extraHeaders) req.header(k, v)
        // The whole body is read before the status is checked, so onBytes also reports progress
        // for error responses; a non-2xx status still throws PlexHttpException, just after the
        // read.
        http.newCall(req.build()).execute().use { resp ->
            // stream the body so [onBytes] can report progress (total is -1 when unknown)
            val body = resp.body ?: throw PlexHttpException(resp.code)
            val total = body.contentLength()
            val src = body.source()
            val sink = Buffer()
            var read = 0L
            while (true) {
                val n = src.read(sink, 8192)
                if (n == -1L) break
                read += n
                // A failing progress callback must not abort the download.
                onBytes?.let { runCatching { it(read, total) } }
            }
            val text = sink.readUtf8()
            if (!resp.isSuccessful) throw PlexHttpException(resp.code)
            return text
        }
    }

    private fun inviteFrom(match: MatchResult): PlexInvite? {
        val a = attrs(match.groupValues[1])
        // An Invite element without an id attribute is skipped.
        val id = a["id"] ?: return null
        // A self-closing Invite has no inner text, so server is null and serverName and
        // libraries fall back to "" and 0.
        val server = match.groupValues[2].let { inner ->
            Regex("""<Server\b([^>]*)""").find(inner)?.let { attrs(it.groupValues[1]) }
        }
        return PlexInvite(
            id = id,
            name = a["friendlyName"]?.takeIf { it.isNotBlank() } ?: a["username"]?.takeIf { it.isNotBlank() } ?: a["email"].orEmpty(),
            email = a["email"].orEmpty(),
            friend = a["friend"] == "1",
            home = a["home"] == "1",
            server = a["server"] == "1",
            serverName = server?.get("name").orEmpty(),
            libraries = server?.get("numLibraries")?.toIntOrNull() ?: 0,
        )
    }

    // Attribute names may contain ':' for namespaced attributes. Values are XML-unescaped.
    private fun attrs(text: String): Map<String, String> =
        Regex("""([\w:]+)="([^"]*)"""").findAll(text).associate { it.groupValues[1] to unescape(it.groupValues[2]) }

    // &amp; is replaced last so that an escaped entity such as "&amp;lt;" becomes the text "&lt;"
    // and is not decoded a second time into "<".
    private fun unescape(v: String): String =
        v.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

    /** Plex Discover people-cloud call: empty path = profile, `/media` = filmography. */
    private fun personCloud(tagKey: String, quick: OkHttpClient, accountToken: String, path: String): List<JsonObject> {
        val req = PlexHeaders.apply(
            Request.Builder().url("https://discover.provider.plex.tv/library/people/${URLEncoder.encode(tagKey, "UTF-8")}$path").get(),
            clientId, accountToken, deviceName,
        ).header("X-Plex-Language", "fr")
            .header("Accept-Language", "fr-FR,fr;q=0.9")
            .build()
        // A non-2xx status throws; the callers wrap each use in runCatching.
        val body = quick.newCall(req).execute().use { if (!it.isSuccessful) throw PlexHttpException(it.code); it.body?.string() ?: "" }
        return json.parseToJsonElement(body).jsonObject["MediaContainer"]?.jsonObject
            ?.get("Metadata")?.jsonArray?.map { it.jsonObject } ?: emptyList()
    }
}


/**
 * True if any audio stream is French, otherwise if the title or file paths carry a French marker.
 */
fun Metadata.isFrenchClip(): Boolean {
        val audioFrench =
                Media.any { m ->
                        m.Part.any { part ->
                                part.Stream.any { st ->
                                        // stream type 2: audio
                                        st.streamType == 2 && (st.languageCode
                                                .lowercase() in setOf("fra", "fre", "fr") ||
                                                st.languageTag.lowercase().startsWith("fr") ||
                                                st.language.lowercase().let {
                                                        it.startsWith("fran") || it == "french"
                                                })
                                }
                        }
                }
        if (audioFrench) return true
        val text = buildString {
                append(title)
                append(" ")
                // File paths are searched with the title, so tags like ".fr." in filenames count.
                append(Media.flatMap { m -> m.Part.map { it.file } }.joinToString(" "))
        }
                .lowercase()
        // Markers need word or separator boundaries, so "fr" inside a word such as "free" does not
        // match.
        return Regex(
                        """(\bvf\b|\bvff\b|fran[cç]ais|bande[- ]annonce|\(fr\)|\[fr\]|[ ._-]fr[ ._-])"""
                )
                .containsMatchIn(text)
}
