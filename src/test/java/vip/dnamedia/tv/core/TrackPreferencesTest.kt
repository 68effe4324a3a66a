package vip.dnamedia.tv.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TrackPreferencesTest {
    private fun s(index: Int, lang: String?, default: Boolean = false, forced: Boolean = false, external: Boolean = false) =
        MediaStream(index, language = lang, isDefault = default, isForced = forced, isExternal = external)

    @Test
    fun audioTakesThePreferredLanguageThenTheServersDefaultThenTheFlaggedThenTheFirst() {
        val tracks = listOf(s(1, "eng", default = true), s(2, "fra"), s(3, "fra", default = true))
        fun audio(lang: String, serverDefault: Int?) = TrackPreferences.audio(tracks, LanguagePrefs(lang), serverDefault)?.index
        assertEquals(3, audio("fr-FR", 1))
        assertEquals(2, TrackPreferences.audio(tracks.take(2), LanguagePrefs("fr"), 1)?.index)
        assertEquals(2, audio("jpn", 2))
        assertEquals(1, audio("jpn", null))
        assertEquals(4, TrackPreferences.audio(listOf(s(4, null), s(5, "und")), LanguagePrefs("und"), null)?.index)
    }

    @Test
    fun subtitlesFollowTheChoiceElseOnlyForcedOnesInTheMembersOwnLanguage() {
        val subs = listOf(s(3, "eng", external = true), s(4, "eng"), s(5, "eng", forced = true), s(6, "fra"), s(7, "fra", default = true))
        fun sub(prefs: LanguagePrefs, audioLang: String?, serverDefault: Int? = 5) =
            TrackPreferences.subtitle(subs, prefs, audioLang, serverDefault)?.index
        assertNull(sub(LanguagePrefs("en", LanguagePrefs.OFF), "jpn"))
        // A chosen language: its default track, else an embedded one before a file beside it, forced ones last.
        assertEquals(7, sub(LanguagePrefs("en", "fra"), "eng"))
        assertEquals(4, sub(LanguagePrefs("en", "en-GB"), "eng"))
        assertEquals(5, TrackPreferences.subtitle(subs.filter { it.isForced }, LanguagePrefs("en", "eng"), "eng", null)?.index)
        // No choice: audio in the member's language shows only the server's forced track...
        assertEquals(5, sub(LanguagePrefs("en"), "eng"))
        assertNull(sub(LanguagePrefs("en"), "eng", serverDefault = 4))
        // ...and audio in another language brings subtitles in the member's.
        assertEquals(4, sub(LanguagePrefs("en"), "jpn"))
    }
}
