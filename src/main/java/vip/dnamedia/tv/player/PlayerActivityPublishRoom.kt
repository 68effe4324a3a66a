/*
 * Publishes the player's position and play state to a watch room, retrying once with a freshly
 * fetched room if the first publish returns null, then stores the result and redraws the room
 * status.
 */
package vip.dnamedia.tv.player

import vip.dnamedia.tv.core.DnaCloud
import vip.dnamedia.tv.core.WatchRoom

/**
 * 上报房间快照。`publishState` 返回 null 时,重新拉一次最新 room,
 * 再重试一次 publish。成功后更新 [PlayerActivity.room] 并刷新房间状态显示。
 */
internal suspend fun PlayerActivity.publishRoomState(cloud: DnaCloud, room: WatchRoom, positionMs: Long, isPlaying: Boolean) {
    try {
        // Position is sent in seconds, so 90500 ms goes out as 90.5.
        var updated: WatchRoom? = cloud.publishState(room, positionMs / 1000.0, isPlaying)
        if (updated == null) {
            // 重新拉一次房间后再重试
            val fresh = cloud.room(room.id)
            if (fresh != null) {
                updated = cloud.publishState(fresh, positionMs / 1000.0, isPlaying)
            }
        }
        if (updated != null) {
            this.room = updated
            handler.post { renderRoomStatus() }
        }
    } catch (_: Throwable) {
        // 上报失败忽略
    }
}
