package vip.dnamedia.tv.ui

import vip.dnamedia.tv.ext.Member

// Sort key that puts online members before everyone else.
internal object OnlineFirstKey : (Member) -> Comparable<*> {
    /**
     * Only the exact lowercase string "online" maps to 0; every other presence sorts after it.
     */
    override fun invoke(m: Member) = if (m.presence == "online") 0 else 1
}
