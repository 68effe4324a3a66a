/*
 * Adds an ascending genre-key tie-break to a genre-entry comparator, for example one that orders
 * by count.
 */
package vip.dnamedia.tv.core

private class ThenByGenreKey(private val previous: Comparator<Map.Entry<String, Int>>) : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int {
        val r = previous.compare(a, b)
        // On equal counts, "Action" sorts before "Drama".
        return if (r != 0) r else compareValues(a.key, b.key)
    }
}
