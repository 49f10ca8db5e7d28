/*
 * Checks how PlexClient.person builds an actor page from three sources reached through one routed
 * client: the people directory, the server's own library and French Wikipedia. The third RoleItem
 * argument matches a PeopleDirectoryStub key, so each test steers the path: directory works, the
 * library fallback, or a Wikipedia lookup when the bio is not French.
 */
package tv.soldefen.plex

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import stubs.PeopleDirectoryStub
import stubs.PeopleDirectoryStub.Person
import stubs.PeopleDirectoryStub.Work
import stubs.StubServer
import stubs.WikipediaStub
import stubs.WikipediaStub.Page
import tv.soldefen.plex.model.RoleItem

/** Actor pages from the people directory, the server and French Wikipedia stand-ins. */
class PersonTest {
    private val frenchBio = "Ana Lima est une actrice brésilienne née à Recife, connue pour ses rôles au cinéma."
    private val englishBio = "Ana Lima is a Brazilian actress who was born in Recife and is known for her films."
    /**
     * Fourteen works: an episode, a show with a relative image, then twelve films.
     */
    private val works = listOf(Work("episode", "Pilote", 2019, "https://img/p.jpg"), Work("show", "Rio", 2020, "/local.jpg")) +
        (1..12).map { Work("movie", "Film $it", 2000 + it, "https://img/$it.jpg") }
    /**
     * Only lines of 40 or more characters are expected in the bio: the first line and the one
     * starting with Elle commence, so the headings and Court. are dropped.
     */
    private val wikiText = "Ana Lima, née à Recife, est une actrice brésilienne de cinéma et de télévision.\n\n" +
        "== Biographie ==\nCourt.\nElle commence sa carrière au théâtre à Recife avant de tourner au cinéma.\n" +
        "== Filmographie ==\nElle joue dans de très nombreux films et séries télévisées depuis 2005."
    private val media = Library.stub()
    private val people = PeopleDirectoryStub("account-token", mapOf(
        "fr" to Person(frenchBio, works), "none" to Person(frenchBio), "en" to Person(englishBio), "city" to Person(""),
    ))
    /**
     * The tests expect the actor pages to win over the disambiguation page and the city page.
     */
    private val wiki = WikipediaStub(listOf(
        Page("Ana Lima", "page d'homonymie", "Ana Lima peut désigner plusieurs personnes ou plusieurs lieux du monde entier.", "disambiguation"),
        Page("Ana Lima (actrice)", "actrice brésilienne", wikiText),
        Page("Recife", "ville du Brésil", "Recife est une ville du nord-est du Brésil, capitale de l'État du Pernambouc."),
        Page("Recife (acteur)", "acteur", "Recife est le nom de scène d'un acteur brésilien de cinéma et de théâtre."),
    ))
    private val client = PlexClient("cid", http = StubServer.routedClient(mapOf("discover.provider.plex.tv" to people, "fr.wikipedia.org" to wiki)))
    private val server = Library.endpoint(media)

    @AfterTest
    fun stop() { media.close(); people.close(); wiki.close() }

    @Test
    fun directoryBioAndWorks() {
        val info = client.person(server, RoleItem(7, "Ana Lima", "fr"), "account-token")
        assertEquals(frenchBio, info.bio)
        // The episode is left out and the list stops at twelve, so Film 12 is missing.
        assertEquals(listOf("Rio") + (1..11).map { "Film $it" }, info.works.map { it.title })
        // The relative /local.jpg gives no image, and the https one is kept.
        assertEquals(listOf(emptyList(), listOf("https://img/1.jpg")), info.works.take(2).map { it.images })
        assertFalse(info.worksInLibrary || info.fromWikipedia)
    }

    @Test
    fun serverFallbackWhenTheDirectoryHasNoWorks() {
        val info = client.person(server, RoleItem(7, "Ana Lima", "none"), "account-token")
        // With no directory works, the library films with role 7 are used; Vacances, in personal
        // section 5, also has role 7 but is not listed.
        assertEquals(listOf("Beta", "Gamma", "Alpha"), info.works.map { it.title })
        assertTrue(info.worksInLibrary)
        // A blank account token gives the same library works, even for the entry that has
        // directory works.
        assertEquals(info.works, client.person(server, RoleItem(7, "Ana Lima", "fr"), "").works)
    }

    @Test
    fun frenchWikipediaForAnEnglishBio() {
        val info = client.person(server, RoleItem(0, "Ana Lima", "en"), "account-token")
        assertTrue(info.fromWikipedia)
        assertEquals(englishBio, info.altBio)
        assertEquals(wikiText.lines().filter { it.length >= 40 }.take(2).joinToString("\n\n"), info.bio)
        val city = client.person(server, RoleItem(0, "Recife", "city"), "account-token")
        assertEquals("Recife est le nom de scène d'un acteur brésilien de cinéma et de théâtre.", city.bio)
    }
}
