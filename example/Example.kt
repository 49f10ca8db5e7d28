// Example: signs in by PIN, finds the account's server and lists what it holds, all against the
// local stand-ins of stubs/ (plex.tv and the media server). Run: mvn -B -q test-compile exec:java
import stubs.MediaServerStub
import stubs.PlexTvStub
import stubs.StubServer
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.auth.PinAuthClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.PlexConnection
import tv.soldefen.plex.model.PlexResource

/**
 * Signs in by PIN, takes the first reachable server from the account's resources and prints each
 * library section with its recently added titles. Both HTTP services run locally, and one routed
 * client reaches them, so the steps run in order: create the PIN, link it, poll for the token,
 * then call the server.
 */
fun main() {
    // Each ratingKey comes from the list position, not from addedAt: "Minuit" gets ratingKey "3"
    // and addedAt 2.
    val films = listOf("Le Voyage" to 1L, "La Traversée" to 3L, "Minuit" to 2L)
        .mapIndexed { i, (title, added) -> Metadata(librarySectionID = 1, ratingKey = "${i + 1}", title = title, type = "movie", addedAt = added) }
    val show = Metadata(librarySectionID = 2, ratingKey = "10", title = "Les Saisons", type = "show", addedAt = 5)
    // The media server is built with the same "server-token" string that the resource below
    // carries as its accessToken.
    MediaServerStub("server-token", listOf(LibrarySection("1", "Films", "movie"), LibrarySection("2", "Séries", "show")), films + show).use { media ->
        val resource = PlexResource("Salon", "salon", "server-token", true, "server", listOf(PlexConnection(media.url, local = true)))
        PlexTvStub(PlexTvStub.Account(1, "Léa", "lea@example.org", "secret", "account-token"), listOf(resource)).use { plexTv ->
            val http = StubServer.routedClient(mapOf("plex.tv" to plexTv))
            val auth = PinAuthClient(http, "example-client")
            val pin = auth.createPin()
            println("Ouvrir ${auth.webAuthUrl(pin.code)}")
            // Linking must happen before poll; otherwise authToken is null and the example stops
            // with an error.
            plexTv.link(pin.code) // the person approves the PIN
            val token = auth.poll(pin.id, pin.code).authToken ?: error("PIN not approved")
            val plex = PlexClient("example-client", http = http)
            // Stops at the first chosen resource for which reach returns a non-null server.
            val server = plex.chooseServers(plex.resources(token)).firstNotNullOfOrNull(plex::reach) ?: error("no server answers")
            println("Serveur ${server.name} (${server.uri}) pour ${plex.accountName(token)}")
            for (section in plex.sections(server)) {
                println("${section.title}: " + plex.recentlyAdded(server, section.key).joinToString { it.title })
            }
        }
    }
}
