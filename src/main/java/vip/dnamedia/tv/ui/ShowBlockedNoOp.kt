/*
 * A callback that does nothing when invoked and returns Unit.
 */
package vip.dnamedia.tv.ui

internal object ShowBlockedNoOp : () -> Unit {
    override fun invoke() = Unit
}
