/*
 * Actor profile: biography, alternate biography, filmography and their sources.
 */
package tv.soldefen.plex

data class PersonInfo(
        val bio: String = "",
        val works: List<PersonWork> = emptyList(),
        val worksInLibrary: Boolean = false,
        val altBio: String = "",
        val fromWikipedia: Boolean = false
)
