/*
 * Wraps serialized HubEntry items under the field name Hub, decoding to an empty list when
 * missing.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

@Serializable
data class HubBox(
    val Hub: List<HubEntry> = emptyList(),
)
