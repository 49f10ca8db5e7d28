/*
 * One filmography entry: title, year (0 when unknown), image URLs.
 */
package tv.soldefen.plex

data class PersonWork(val title: String, val year: Int, val images: List<String>)
