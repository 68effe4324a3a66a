package vip.dnamedia.tv.ext

/** Thrown when Friends is not available on the server. */
class FriendsNotInstalled : Exception("Friends isn't switched on for this server yet.")
