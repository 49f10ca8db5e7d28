/*
 * Orders items by audience rating, highest first, because b's rating is compared against a's.
 */
package tv.soldefen.plex

import kotlin.comparisons.compareValues

import tv.soldefen.plex.model.Metadata

class PersonSortedByDescending : Comparator<Metadata> {
        override fun compare(a: Metadata, b: Metadata): Int {
                return compareValues(b.audienceRating, a.audienceRating)
        }
}
