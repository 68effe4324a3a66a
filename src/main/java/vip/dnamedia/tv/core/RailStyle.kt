/*
 * Lists the five styles a rail can take.
 */
package vip.dnamedia.tv.core

enum class RailStyle { POSTER, WIDE, RANKED, SERVICE, GENRE }
