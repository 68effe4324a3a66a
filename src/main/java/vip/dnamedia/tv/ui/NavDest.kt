package vip.dnamedia.tv.ui

/** Top-level destinations the bar can jump to. */
enum class NavDest {
    /**
     * A new constant needs branches in NavBar.intentFor and label, plus a tabs entry.
     */
    HOME, MOVIES, SHOWS, SERVICES, TOGETHER, REQUESTS, SEARCH, ACCOUNT,
}
