package vip.dnamedia.tv.core

/**
 * The viewer's cloud credential. `refreshToken` is used to obtain a new
 * `accessToken`; `userId`/`email` are the cloud identity.
 */
data class CloudSession(
    val accessToken: String,
    val refreshToken: String,
    /** Epoch seconds at which [accessToken] expires. */
    val expiresAt: Long,
    val userId: String,
    val email: String,
)
