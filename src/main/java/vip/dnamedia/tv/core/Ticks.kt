/*
 * Converts Jellyfin/.NET ticks to and from milliseconds and whole minutes, and formats runtimes
 * and playback positions as short display strings.
 */
package vip.dnamedia.tv.core

/** Jellyfin/.NET tick math: 1 tick = 100 ns, 10,000 ticks per ms, 10,000,000 per second. */
object Ticks {
    const val perMillisecond = 10_000L
    const val perSecond = 10_000_000L

    fun toMillis(ticks: Long): Long = ticks / perMillisecond
    fun fromMillis(ms: Long): Long = ms * perMillisecond
    fun toMinutes(ticks: Long): Int = (ticks / (perSecond * 60)).toInt()

    fun formatRuntime(ticks: Long?): String? {
        if (ticks == null || ticks <= 0) return null
        val totalMinutes = toMinutes(ticks)
        // Runtimes under one minute truncate to 0 and return null rather than "0m".
        if (totalMinutes <= 0) return null
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return when {
            // For example, 90 minutes gives "1h 30m" and 120 minutes gives "2h".
            hours > 0 && minutes > 0 -> "${hours}h ${minutes}m"
            hours > 0 -> "${hours}h"
            else -> "${minutes}m"
        }
    }

    /** Millis -> "m:ss" or "h:mm:ss". */
    fun formatClock(ms: Long): String {
        // Negative positions clamp to zero, so they show as "0:00".
        val totalSeconds = (ms / 1000).coerceAtLeast(0)
        val h = totalSeconds / 3600
        val m = (totalSeconds % 3600) / 60
        val s = totalSeconds % 60
        // For example, 3,725,000 ms is 3725 s, which gives "1:02:05".
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }
}
