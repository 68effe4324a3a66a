package vip.dnamedia.tv.core

import java.util.Locale

/**
 * Chooses which stream to auto-select given a language preference (ISO 639-2,
 * e.g. "eng"/"hun"), falling back to the item's own flags. Language codes are
 * normalized to ISO 639-2 first.
 */
object TrackPreferences {
    /** Normalize "eng"/"en"/"en-US" to an ISO 639-2 code, or null if unset. */
    fun iso3(code: String?): String? {
        val c = code?.trim()?.lowercase().orEmpty()
        if (c.isEmpty() || c == "und") return null
        val isoThree = runCatching {
            Locale.forLanguageTag(c).isO3Language
        }.getOrNull()
        // isO3Language throws when no three-letter code exists, so unknown tags fall back to the
        // trimmed, lowercased input and match only by exact text; "en-US" becomes "eng".
        return isoThree?.takeIf { it.isNotEmpty() } ?: c
    }

    fun sameLanguage(a: String?, b: String?): Boolean {
        // An unset or "und" language never matches anything, not even another unset one.
        val ia = iso3(a) ?: return false
        return ia == iso3(b)
    }

    fun audio(tracks: List<MediaStream>, prefs: LanguagePrefs, serverDefault: Int?): MediaStream? {
        val preferred = tracks.filter { sameLanguage(it.language, prefs.audio) }
        return preferred.firstOrNull { it.isDefault }
            ?: preferred.firstOrNull()
            ?: tracks.firstOrNull { serverDefault != null && it.index == serverDefault }
            ?: tracks.firstOrNull { it.isDefault }
            ?: tracks.firstOrNull()
    }

    /**
     * null = off. An explicit subtitle language wins; otherwise, when the audio
     * is already in the preferred audio language, only the server's default
     * forced track is shown, and when it is not, subtitles in the preferred
     * audio language are chosen.
     */
    fun subtitle(
        tracks: List<MediaStream>,
        prefs: LanguagePrefs,
        audioLanguage: String?,
        serverDefault: Int?,
    ): MediaStream? {
        if (prefs.subtitlesOff) return null
        val target: String?
        if (prefs.subtitles != null) {
            target = prefs.subtitles
        } else {
            if (sameLanguage(audioLanguage, prefs.audio)) {
                // With no forced track at the server default index this returns null, so subtitles
                // stay off.
                return tracks.firstOrNull { serverDefault != null && it.index == serverDefault && it.isForced }
            }
            target = prefs.audio
        }
        val candidates = tracks.filter { sameLanguage(it.language, target) && !it.isForced }
        return candidates.firstOrNull { it.isDefault }
            ?: candidates.firstOrNull { !it.isExternal }
            ?: candidates.firstOrNull()
            ?: tracks.firstOrNull { sameLanguage(it.language, target) }
    }
}
