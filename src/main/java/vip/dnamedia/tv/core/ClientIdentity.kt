package vip.dnamedia.tv.core

import vip.dnamedia.tv.ext.AccountGuard

/**
 * The Emby client identity sent in the authorization header. The device id is
 * run through [AccountGuard.deviceId] before it is exposed or sent.
 */
data class ClientIdentity(
    val clientName: String,
    val version: String,
    val deviceName: String,
    private val rawDeviceId: String,
) {
    /** Sanitised `DeviceId`. */
    val deviceId: String get() = AccountGuard.deviceId(rawDeviceId)

    /**
     * Build the authorization header value. [token] is the Emby access token
     * once authenticated, or null before that.
     */
    fun authorizationHeader(token: String?): String {
        val sb = StringBuilder()
        // Only the device name has double quotes removed, so a quote in it cannot close its field
        // early.
        sb.append("MediaBrowser ")
            .append("Client=\"").append(clientName).append("\", ")
            .append("Device=\"").append(deviceName.replace("\"", "")).append("\", ")
            .append("DeviceId=\"").append(deviceId).append("\", ")
            .append("Version=\"").append(version).append("\"")
        // A null or empty token leaves out the Token field entirely.
        if (!token.isNullOrEmpty()) {
            sb.append(", Token=\"").append(token).append("\"")
        }
        return sb.toString()
    }

    /**
     * This prints the raw id as given, not the sanitised [deviceId].
     */
    override fun toString(): String =
        "ClientIdentity(clientName=$clientName, version=$version, deviceName=$deviceName, deviceId=$rawDeviceId)"
}
