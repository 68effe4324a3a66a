/*
 * Pairs a message key with the kind it is sent as.
 */
package vip.dnamedia.tv.core

data class QuickMessage(
    val key: String,
    val kind: String,
)
