/*
 * Adds a count tie-break to an existing service comparator, with larger counts first.
 */
package vip.dnamedia.tv.core

private class ThenByCountDescending(private val previous: Comparator<Service>) : Comparator<Service> {
    override fun compare(a: Service, b: Service): Int {
        val r = previous.compare(a, b)
        // Only a tie reaches this line; the swapped arguments put count 7 ahead of 3.
        return if (r != 0) r else compareValues(b.count, a.count)
    }
}
