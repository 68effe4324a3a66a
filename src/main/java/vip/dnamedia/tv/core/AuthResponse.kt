package vip.dnamedia.tv.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Login response: the user, the access token and the optional server id. */
@Serializable
internal data class AuthResponse(
    @SerialName("User") val user: EmbyUser,
    @SerialName("AccessToken") val accessToken: String,
    @SerialName("ServerId") val serverId: String? = null,
)
