/*
 * Sends one playback report to Emby, choosing reportPlaying, reportProgress or reportStopped from
 * the player event.
 */
package vip.dnamedia.tv.player

import vip.dnamedia.tv.core.EmbyApi
import vip.dnamedia.tv.core.PlaybackReport

/**
 * 把 [event] 转发到对应的 Emby API（reportPlaying / reportProgress / reportStopped）。
 */
internal suspend fun reportPlaybackEvent(
    event: PlayerActivity.Event,
    api: EmbyApi,
    report: PlaybackReport,
) {
    // Failures of any kind are caught and dropped, so the caller never sees an exception.
    try {
        when (event) {
            PlayerActivity.Event.START -> api.reportPlaying(report)
            PlayerActivity.Event.PROGRESS -> api.reportProgress(report)
            PlayerActivity.Event.STOP -> api.reportStopped(report)
        }
    } catch (_: Throwable) {
        // 忽略上报失败
    }
}
