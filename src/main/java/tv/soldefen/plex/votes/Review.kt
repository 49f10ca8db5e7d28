package tv.soldefen.plex.votes

/** Una ressenya de la comunitat. */
data class Review(
    val stars: Int,
    val text: String,
    val name: String = "",
)
