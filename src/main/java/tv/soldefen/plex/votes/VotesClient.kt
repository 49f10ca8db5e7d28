package tv.soldefen.plex.votes

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tv.soldefen.plex.model.Metadata

/**
 * Constants del client per a les votacions de la comunitat.
 */
private const val APP_KEY = "YOUR_APP_KEY"
/**
 * Full URL including the script path, not just the host.
 */
private const val ENDPOINT = "https://votes-host.example/soldefen-votes/votes.php"

/**
 * Anonymous community votes: average + count per title, submitting one's own vote and reading written reviews.
 *
 * The title key is the tmdb:// guid, otherwise the imdb:// guid, otherwise the tvdb:// guid,
 * otherwise the metadata guid. The voter identity is a keyed hash of the account id.
 */
object VotesClient {

    private val ENDPOINT: String get() = System.getProperty("votes.endpoint") ?: "https://votes.example/soldefen-votes/votes.php"
    private const val APP_KEY = "YOUR_VOTES_APP_KEY"

    private val http = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .writeTimeout(6, TimeUnit.SECONDS)
        .build()

    private val json = Json { ignoreUnknownKeys = true }

    /** Best available cross-user key: tmdb:// → imdb:// → tvdb:// → metadata guid. Empty if none. */
    fun communityKey(meta: Metadata): String {
        val tags = meta.Guid.map { it.tag }
        val id = tags.firstOrNull { it.startsWith("tmdb://") }
            ?: tags.firstOrNull { it.startsWith("imdb://") }
            ?: tags.firstOrNull { it.startsWith("tvdb://") }
            ?: meta.guid.takeIf { it.isNotBlank() }
            ?: return ""
        // Guids that agree in their first 190 characters share one community key.
        return id.take(190)
    }

    /** Keyed, irreversible per-account voter token (server never sees the raw account id). */
    fun voterHash(accountId: Long): String {
        val data = "soldefen:$accountId:$APP_KEY".toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256").digest(data)
        // 32 bytes give 64 hex characters, and take(32) keeps the first 16 bytes. The same account
        // always maps to the same token, and changing APP_KEY changes every token.
        return digest.joinToString("") { "%02x".format(it) }.take(32)
    }

    /** Light reviewer display: first three letters of up to two words, e.g. "JOH•••". */
    fun maskedName(name: String): String {
        val words = name.trim()
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .take(2)
        if (words.isEmpty()) return ""
        // For example, "  john   ronald smith" becomes "JOH••• RON•••".
        return words.joinToString(" ") { it.take(3).uppercase() + "•••" }
    }

    /** AES-GCM key for the reviewer names sent with reviews. */
    private val nameKey: SecretKeySpec by lazy {
        val keyBytes = MessageDigest.getInstance("SHA-256")
            .digest(APP_KEY.toByteArray(Charsets.UTF_8))
            .copyOf(16)
        SecretKeySpec(keyBytes, "AES")
    }

    @OptIn(ExperimentalEncodingApi::class)
    private fun encryptName(name: String): String {
        if (name.isBlank()) return ""
        // A fresh random IV on every call, so the same name encrypts differently each time. GCM
        // must never reuse an IV under one key.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, nameKey, GCMParameterSpec(128, iv))
        }
        // The name is cut to 60 characters before UTF-8 encoding.
        val ciphertext = cipher.doFinal(name.take(60).toByteArray(Charsets.UTF_8))
        return Base64.encode(iv + ciphertext)
    }

    @OptIn(ExperimentalEncodingApi::class)
    private fun decryptName(blob: String): String = runCatching {
        // Because runCatching is inline, these returns leave decryptName itself. Any decoding or
        // authentication failure also ends as "".
        if (blob.isBlank()) return ""
        val raw = Base64.decode(blob)
        // A blob is the 12-byte IV followed by ciphertext and the 128-bit tag, as built by
        // encryptName. Anything no longer than the IV holds no ciphertext and yields "".
        if (raw.size <= 12) return ""
        val iv = raw.copyOfRange(0, 12)
        val ciphertext = raw.copyOfRange(12, raw.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, nameKey, GCMParameterSpec(128, iv))
        }
        String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    }.getOrDefault("")

    /** Community average + count plus my own stars/review. Returns null on any failure. */
    fun fetch(guid: String, voter: String): CommunityRating? = runCatching {
        val url = ENDPOINT.toHttpUrl().newBuilder()
            .addQueryParameter("guid", guid)
            .addQueryParameter("voter", voter)
            .build()
        val request = Request.Builder().url(url).get().header("X-Soldefen-Key", APP_KEY).build()
        // Returning null here exits fetch directly, so a non-2xx response is never parsed.
        val body = http.newCall(request).execute().use { if (!it.isSuccessful) return null; it.body?.string() ?: "" }
        val element = json.parseToJsonElement(body).jsonObject
        CommunityRating(
            average = element["average"]?.jsonPrimitive?.doubleOrNull?.toFloat(),
            count = element["count"]?.jsonPrimitive?.intOrNull ?: 0,
            mine = element["mine"]?.jsonPrimitive?.intOrNull ?: 0,
            myReview = element["myReview"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.contentOrNull,
        )
    }.getOrNull()

    /** Written community reviews for this title (star + comment; names optional and decrypted here). */
    fun reviews(guid: String): List<Review> = runCatching {
        val url = ENDPOINT.toHttpUrl().newBuilder()
            .addQueryParameter("guid", guid)
            .addQueryParameter("reviews", "1")
            .build()
        val request = Request.Builder().url(url).get().header("X-Soldefen-Key", APP_KEY).build()
        val body = http.newCall(request).execute().use { if (!it.isSuccessful) return emptyList(); it.body?.string() ?: "" }
        val arr = json.parseToJsonElement(body).jsonObject["reviews"]?.jsonArray ?: return emptyList()
        arr.mapNotNull { el ->
            val o = el.jsonObject
            val stars = o["stars"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
            // Entries without integer stars or with a blank review are dropped.
            val review = o["review"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            Review(stars, review, o["name"]?.jsonPrimitive?.contentOrNull?.let(::decryptName).orEmpty())
        }
    }.getOrDefault(emptyList())

    /** Send an anonymous star rating + optional comment plus encrypted reviewer name. */
    fun submit(guid: String, voter: String, stars: Int, review: String? = null, voterName: String = ""): Boolean = runCatching {
        // A null review omits the field, but an empty string is still sent as "review":"". The
        // text is cut to 200 characters before escaping.
        val reviewField = if (review != null) ",\"review\":\"${escape(review.take(200))}\"" else ""
        val encrypted = encryptName(voterName)
        val nameField = if (encrypted.isNotEmpty()) ",\"name\":\"${escape(encrypted)}\"" else ""
        // stars is sent as a bare JSON number, exactly as passed in.
        val payload = "{\"guid\":\"${escape(guid)}\",\"voter\":\"${escape(voter)}\",\"stars\":$stars$nameField$reviewField}"
        val request = Request.Builder()
            .url(ENDPOINT)
            .post(payload.toRequestBody("application/json".toMediaType()))
            .header("X-Soldefen-Key", APP_KEY)
            .build()
        http.newCall(request).execute().use { it.isSuccessful }
    }.getOrDefault(false)

    /**
     * Backslashes must be doubled first; otherwise the backslashes added by the later replacements
     * would be doubled again.
     */
    private fun escape(value: String): String = value.replace("\\", "\\\\").replace("\"", "\\\"")
        .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
}
