/*
 * Runs VotesClient against VotesStub, pointing it there through the votes.endpoint system
 * property, which stop clears. One test checks that a voter's later vote replaces the earlier one
 * and that votes add up. The other checks that a refusing key or a closed port gives null, false
 * and empty results instead of throwing.
 */
package tv.soldefen.plex

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import stubs.VotesStub
import tv.soldefen.plex.votes.CommunityRating
import tv.soldefen.plex.votes.Review
import tv.soldefen.plex.votes.VotesClient

/** Community votes against the votes-script replacement. */
class VotesTest {
    private val stub = VotesStub("YOUR_VOTES_APP_KEY")

    private fun pointAt(url: String) = System.setProperty("votes.endpoint", "$url/soldefen-votes/votes.php")

    @AfterTest
    fun stop() { stub.close(); System.clearProperty("votes.endpoint") }

    @Test
    fun votesAndReviews() {
        pointAt(stub.url)
        val (lea, marc, zoe) = listOf(1L, 2L, 3L).map(VotesClient::voterHash)
        // The second vote replaces the first, so fetch counts 4, 5 and 3: mean 4 from three
        // voters.
        assertTrue(VotesClient.submit("tmdb://1", lea, 2, "Bof", "Léa Martin"))
        assertTrue(VotesClient.submit("tmdb://1", lea, 4, "Très \"beau\"\nfilm", "Léa Martin"))
        assertTrue(VotesClient.submit("tmdb://1", marc, 5, "Superbe", "Marc"))
        assertTrue(VotesClient.submit("tmdb://1", zoe, 3, "", "Zoé"))
        assertEquals(CommunityRating(4f, 3, 4, "Très \"beau\"\nfilm"), VotesClient.fetch("tmdb://1", lea))
        // A key with no votes gives no mean and zero counts.
        assertEquals(CommunityRating(null, 0, 0, null), VotesClient.fetch("tmdb://2", lea))
        // Only the two votes with text come back as reviews; the empty comment does not.
        assertEquals(listOf(Review(4, "Très \"beau\"\nfilm", "Léa Martin"), Review(5, "Superbe", "Marc")), VotesClient.reviews("tmdb://1"))
        assertFalse(stub.votes.values.any { "Léa" in it.name.orEmpty() || "Marc" in it.name.orEmpty() })
    }

    @Test
    fun refusedOrUnreachable() {
        // A stub built with another key refuses VotesClient's requests.
        VotesStub("other-key").use { refusing ->
            pointAt(refusing.url)
            assertNull(VotesClient.fetch("tmdb://1", "v"))
            assertFalse(VotesClient.submit("tmdb://1", "v", 3))
            assertTrue(VotesClient.reviews("tmdb://1").isEmpty())
        }
        pointAt(java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { "http://127.0.0.1:${it.localPort}" })
        assertNull(VotesClient.fetch("tmdb://1", "v"))
        assertFalse(VotesClient.submit("tmdb://1", "v", 3))
    }
}
