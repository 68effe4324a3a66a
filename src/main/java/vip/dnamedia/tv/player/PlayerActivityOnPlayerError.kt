package vip.dnamedia.tv.player

import vip.dnamedia.tv.core.AppError
import vip.dnamedia.tv.core.EmbyItem

/**
 * 后台协程里安全地"重新起一次 [prepare]"。新一轮 prepare 失败时,
 * 通过 try 包一层把错误作为 [showError] 呈现给用户,而不是默默消失。
 */
internal suspend fun PlayerActivity.retryPrepareAfterError(item: EmbyItem, pos: Long) {
    try {
        prepare(item, pos, true)
    } catch (t: Throwable) {
        // A failed retry is shown to the user, not thrown out of the coroutine.
        showError(AppError.from(t))
    }
}
