package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

/** Wraps a payload under the `MediaContainer` key. */
@Serializable
data class Wrapped<T>(
    val MediaContainer: T? = null,
)
