/*
 * Holds the Emby user part of a sign-in reply, with defaults for any absent keys.
 */
package vip.dnamedia.tv.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The Emby user of a sign-in reply. */
@Serializable
data class EmbyUser(
    @SerialName("Id") val id: String,
    @SerialName("Name") val name: String = "",
    @SerialName("ServerId") val serverId: String? = null,
    @SerialName("Policy") val policy: UserPolicy? = null,
)

/**
 * Models only IsDisabled; a policy without that key decodes as not disabled.
 */
@Serializable
data class UserPolicy(
    @SerialName("IsDisabled") val isDisabled: Boolean = false,
)
