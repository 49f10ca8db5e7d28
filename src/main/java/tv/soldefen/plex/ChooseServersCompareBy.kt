/*
 * Sorts connections by relay flag; since false orders before true, direct connections come before
 * relayed ones.
 */
package tv.soldefen.plex

import kotlin.comparisons.compareValues

import tv.soldefen.plex.model.PlexConnection

class ChooseServersCompareBy : Comparator<PlexConnection?> {

        override fun compare(a: PlexConnection?, b: PlexConnection?): Int {
                return compareValues(a!!.relay, b!!.relay)
        }
}
