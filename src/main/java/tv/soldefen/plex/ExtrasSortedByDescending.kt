/*
 * Puts French clips first: b's flag is compared against a's, so a French a against a non-French b
 * yields -1.
 */
package tv.soldefen.plex

import kotlin.comparisons.compareValues

import tv.soldefen.plex.model.Metadata

class ExtrasSortedByDescending : Comparator<Metadata> {
        override fun compare(a: Metadata, b: Metadata): Int {
                return compareValues(
                        if (b.isFrenchClip()) 1 else 0,
                        if (a.isFrenchClip()) 1 else 0
                )
        }
}
