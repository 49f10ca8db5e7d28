package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

/**
 * A missing Metadata key decodes to an empty list, not an error.
 */
@Serializable
data class MetadataBox(
    // Property name matches the uppercase "Metadata" key
    val Metadata: List<Metadata> = emptyList(),
)
