/*
 * Wraps strings as a Grouping keyed by each string itself, so equal strings form one group.
 */
package vip.dnamedia.tv.core

private class GenreGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
