/*
 * Adds a display-name tie-break to an existing service comparator, in ascending order.
 */
package vip.dnamedia.tv.core

private class ThenByDisplayName(private val previous: Comparator<Service>) : Comparator<Service> {
    override fun compare(a: Service, b: Service): Int {
        val r = previous.compare(a, b)
        // This line runs only when previous returns 0, so the earlier ordering keeps priority.
        return if (r != 0) r else compareValues(a.displayName, b.displayName)
    }
}
