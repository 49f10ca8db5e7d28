package tv.soldefen.plex.auth

import java.io.IOException
import java.net.URLEncoder
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.serialization.json.Json
import tv.soldefen.plex.PlexHeaders

/**
 * OAuth Plex par le flux PIN (app.plex.tv/auth).
 *
 * Étapes :
 *  1. [createPin] -> récupère un `code` + `id`.
 *  2. L'utilisateur ouvre [webAuthUrl] dans un navigateur et autorise l'appareil.
 *  3. On interroge [poll] jusqu'à obtenir `authToken`.
 */
class PinAuthClient(
    private val http: OkHttpClient,
    private val clientId: String,
    private val deviceName: String = PlexHeaders.deviceName,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {

    fun createPin(strong: Boolean = false): PinChallenge {
        val url = "https://plex.tv/api/v2/pins".toHttpUrl().newBuilder()
            .addQueryParameter("strong", if (strong) "true" else "false")
            .build()

        val request = Request.Builder()
            .url(url)
            .post(FormBody.Builder().build())
            .let { PlexHeaders.apply(it, clientId, deviceName = deviceName) }
            .build()

        return executePin(request)
    }

    fun poll(pinId: Long, code: String): PinChallenge {
        val url = "https://plex.tv/api/v2/pins/$pinId".toHttpUrl().newBuilder()
            .addQueryParameter("code", code)
            .build()

        val request = Request.Builder()
            .url(url)
            .get()
            .let { PlexHeaders.apply(it, clientId, deviceName = deviceName) }
            .build()

        return executePin(request)
    }

    /** URL à ouvrir sur un appareil pour autoriser la connexion. */
    fun webAuthUrl(code: String): String =
        "https://app.plex.tv/auth#?clientID=${URLEncoder.encode(clientId, "UTF-8")}" +
            "&code=${URLEncoder.encode(code, "UTF-8")}" +
            "&context%5Bdevice%5D%5Bproduct%5D=Soldefen"

    /**
     * Authentification directe par identifiants (sans navigateur), via `plex.tv/api/v2/users/signin`.
     * Renvoie le `authToken`. Propage [TwoFactorRequired] si le compte exige la 2FA.
     */
    fun signIn(login: String, password: String, verificationCode: String = ""): String {
        // Deux endpoints :
        //  - api/v2/users/signin
        //  - /users/sign_in.json : variante classique, avec Basic Auth.
        // On les essaie tous les deux et la 2FA s'applique aux deux.
        val form = FormBody.Builder()
            .add("login", login).add("password", password).add("noPrompt", "true")
            .apply { if (verificationCode.isNotBlank()) add("verificationCode", verificationCode.trim()) }
            .build()

        val v2 = PlexHeaders.apply(
            Request.Builder().url("https://plex.tv/api/v2/users/signin").post(form),
            clientId, deviceName = deviceName,
        ).build()
        val classic = PlexHeaders.apply(
            Request.Builder().url("https://plex.tv/users/sign_in.json").post(form)
                .header("Authorization", Credentials.basic(login, password + verificationCode.trim()))
                .header("X-Plex-Username", login),
            clientId, deviceName = deviceName,
        ).build()

        val errors = mutableListOf<String>()
        for (request in listOf(v2, classic)) {
            http.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // A 401 counts as a 2FA demand only when no code was supplied and the body
                    // mentions 1029 or "verification" in any case. Once a code is sent, a 401 is
                    // an ordinary failure.
                    if (response.code == 401 && verificationCode.isBlank() &&
                        (body.contains("1029") || body.contains("verification", true))
                    ) throw TwoFactorRequired()
                    errors.add("${response.code}")
                    // Records the status and moves on to the next endpoint. The classic endpoint
                    // runs only if v2 fails or returns no token.
                    return@use
                }
                val token = extractToken(body)
                // The first non-blank token returned wins.
                if (!token.isNullOrBlank()) return token
                errors.add("jeton absent")
            }
        }
        // Reached only after both endpoints failed. errors holds one entry per endpoint, in order,
        // e.g. "401, jeton absent".
        throw IOException("Connexion refusée (${errors.joinToString()}). Si le compte a la 2FA, " +
            "utilisez le code plex.tv/link.")
    }

    private fun extractToken(body: String): String? {
        // Tolère les deux formats de réponse (v2 : { authToken } / classic : { user: { authToken } })
        return runCatching { json.decodeFromString<SignInResponse>(body).authToken }.getOrNull()
            ?: runCatching { json.decodeFromString<ClassicSignIn>(body).user?.authToken }.getOrNull()
    }

    private fun executePin(request: Request): PinChallenge =
        http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // Any non-2xx status throws instead of decoding the error body.
            if (!response.isSuccessful) throw IOException("Plex PIN ${response.code}")
            json.decodeFromString<PinChallenge>(body)
        }

}
