package vip.dnamedia.tv.core

/** How an item is played: as-is or transcoded. */
enum class PlayMethod { DirectPlay, Transcode }
