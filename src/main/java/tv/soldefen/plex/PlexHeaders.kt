/*
 * Holds the client identity sent to Plex and stamps it onto OkHttp request builders as X-Plex-*
 * headers. The identity fields start with desktop defaults and can be replaced only through
 * configure, which sets all of them at once. apply reads them on each call, so configure must run
 * before requests are built for the new values to be sent. The fields are volatile, so a configure
 * on one thread is seen by the others.
 */
package tv.soldefen.plex

import okhttp3.Request

/**
 * X-Plex-* identification headers sent with Plex requests.
 */
object PlexHeaders {
    const val PRODUCT = "Soldefen"

    @Volatile
    var VERSION: String = "0.0.0"
        private set
    @Volatile
    var platform: String = "Windows"
        private set
    @Volatile
    var platformVersion: String = "10"
        private set
    @Volatile
    var device: String = "PC"
        private set
    @Volatile
    var deviceName: String = "Soldefen PC"
        private set

    fun configure(
            version: String,
            platform: String,
            platformVersion: String,
            device: String,
            deviceName: String,
    ) {
        this.VERSION = version
        this.platform = platform
        this.platformVersion = platformVersion
        this.device = device
        this.deviceName = deviceName
    }

    fun apply(
            builder: Request.Builder,
            clientId: String,
            token: String? = null,
            deviceName: String = this.deviceName,
    ): Request.Builder {
        builder
                .header("Accept", "application/json")
                .header("X-Plex-Product", PRODUCT)
                .header("X-Plex-Version", VERSION)
                .header("X-Plex-Client-Identifier", clientId)
                .header("X-Plex-Platform", platform)
                .header("X-Plex-Platform-Version", platformVersion)
                .header("X-Plex-Device", device)
                .header("X-Plex-Device-Name", deviceName)
                .header("X-Plex-Provides", "player,client")
                .header("X-Plex-Model", "Soldefen")
        // A null or blank token adds no X-Plex-Token header; header() replaces any earlier value
        // rather than appending.
        if (!token.isNullOrBlank()) builder.header("X-Plex-Token", token)
        return builder
    }
}
