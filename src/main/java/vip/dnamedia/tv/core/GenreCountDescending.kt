/*
 * Orders genre-count entries by count, highest first; equal counts compare as zero.
 */
package vip.dnamedia.tv.core

private class GenreCountDescending : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int =
        compareValues(b.value, a.value)
}
