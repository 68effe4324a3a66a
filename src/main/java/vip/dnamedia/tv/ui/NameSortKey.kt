/*
 * Sort key that orders members by name, ignoring letter case.
 */
package vip.dnamedia.tv.ui

import vip.dnamedia.tv.ext.Member

internal object NameSortKey : (Member) -> Comparable<*> {
    override fun invoke(m: Member) = m.name.lowercase()
}
