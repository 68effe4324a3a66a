package vip.dnamedia.tv.core

// ---- Signed-in session ------------------------------------------------

data class Session(
    val accessToken: String,
    val userId: String,
    val userName: String,
    val serverId: String?,
)
