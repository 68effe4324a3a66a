/*
 * Decodes the public server info JSON by mapping its capitalized keys to nullable fields, so any
 * absent key becomes null.
 */
package vip.dnamedia.tv.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PublicSystemInfo(
    @SerialName("ServerName") val serverName: String? = null,
    @SerialName("Version") val version: String? = null,
    @SerialName("Id") val id: String? = null,
)
