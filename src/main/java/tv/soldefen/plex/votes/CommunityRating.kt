package tv.soldefen.plex.votes

/** Snapshot de la nota/resenyes d'un contingut. */
data class CommunityRating(
    val average: Float?,   // mitjana dels vots, o null
    val count: Int,        // nombre de vots
    val mine: Int,         // el teu vot
    val myReview: String?, // la teva resenya
)
