package vip.dnamedia.tv.core

/**
 * Audio and subtitle language settings the user picks in the player.
 */
data class LanguagePrefs(
    /** Audio language code, e.g. `"en"`. Defaults to English. */
    val audio: String = DEFAULT_LANGUAGE,
    /**
     * Subtitle language code, e.g. `"en"`, `null` when unset, or the
     * literal [OFF] when subtitles are turned off.
     */
    val subtitles: String? = null,
) {
    /**
     * True only for the literal OFF value; an unset (null) subtitle choice does not count as off.
     */
    val subtitlesOff: Boolean get() = subtitles == OFF

    companion object {
        const val DEFAULT_LANGUAGE = "en"
        const val OFF = "off"
    }
}
