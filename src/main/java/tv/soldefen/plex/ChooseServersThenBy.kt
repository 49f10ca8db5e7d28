/*
 * Breaks ties of the wrapped comparator by the negated local flag, so local connections (negated
 * to false) sort before remote ones; locality is consulted only on a tie.
 */
package tv.soldefen.plex

import kotlin.comparisons.compareValues

import tv.soldefen.plex.model.PlexConnection

class ChooseServersThenBy(private val previousComparator: Comparator<PlexConnection?>) :
        Comparator<PlexConnection?> {

        override fun compare(a: PlexConnection?, b: PlexConnection?): Int {
                val previousCompare = previousComparator.compare(a, b)

                return if (previousCompare != 0) previousCompare
                else compareValues(!a!!.local, !b!!.local)
        }
}
