package vip.dnamedia.tv.ext

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import vip.dnamedia.tv.DnaApp
import vip.dnamedia.tv.R
import vip.dnamedia.tv.core.EmbyApi
import vip.dnamedia.tv.core.ExternalSubtitle
import vip.dnamedia.tv.core.LanguagePrefs
import vip.dnamedia.tv.core.MediaStream
import vip.dnamedia.tv.core.PlayMethod
import vip.dnamedia.tv.core.PlaybackPlan
import vip.dnamedia.tv.core.PlaybackPlanner
import vip.dnamedia.tv.core.TrackPreferences
import vip.dnamedia.tv.player.PlayerActivity
import java.util.Locale
import java.util.WeakHashMap

/**
 * Track handling for the player: building the ExoPlayer, subtitle and audio
 * selection, and the track choosers.
 *
 * State is per-activity and lives in a WeakHashMap.
 */
object PlayerTracks {

    /**
     * On the transcode path, adds a WebVTT sidecar for every text subtitle stream
     * of the plan. Image subtitles are left out.
     */
    @JvmStatic
    fun enhancePlan(
        api: EmbyApi,
        itemId: String,
        token: String,
        p: PlaybackPlan,
    ): PlaybackPlan {
        if (p.method != PlayMethod.Transcode) return p
        val ms = p.mediaSourceId
        val root = api.baseUrl.trimEnd('/')
        val sidecars =
            p.subtitleTracks
                .filter { !isImage(it) }
                .map { s ->
                    val url =
                        "$root/Videos/${Uri.encode(itemId)}/${Uri.encode(ms)}/" +
                            "Subtitles/${s.index}/Stream.vtt?api_key=${Uri.encode(token)}"
                    // The stream index is kept, so the sidecar id and its label map resolve to the
                    // same stream.
                    ExternalSubtitle(s.index, url, "vtt", s.label, s.language)
                }
        if (sidecars.isEmpty()) return p
        // Any externalSubtitles already in p are replaced by the sidecars, not merged with them.
        return PlaybackPlan(
            url = p.url,
            method = p.method,
            mediaSourceId = p.mediaSourceId,
            playSessionId = p.playSessionId,
            container = p.container,
            audioTracks = p.audioTracks,
            subtitleTracks = p.subtitleTracks,
            defaultAudioIndex = p.defaultAudioIndex,
            defaultSubtitleIndex = p.defaultSubtitleIndex,
            externalSubtitles = sidecars,
        )
    }

    // --- player -----------------------------------------------------------------

    /**
     * Releases the current player and builds and prepares a new ExoPlayer for [p],
     * starting at [positionMs].
     */
    @JvmStatic
    fun openPlayer(
        a: PlayerActivity,
        p: PlaybackPlan,
        positionMs: Long,
        listener: Player.Listener,
    ) {
        a.releasePlayer(false)
        val ctx: Context = a
        val app = DnaApp.from(ctx)
        val st = state(a)
        // With no session the header is sent with an empty token.
        val token = app.session.current()?.accessToken.orEmpty()

        // The access token goes with every request as a default header.
        val http = OkHttpDataSource.Factory(app.http)
            .setUserAgent("Acme Streamer/1.0.11")
            .setDefaultRequestProperties(mapOf("X-Emby-Token" to token))
        val factory = DefaultDataSource.Factory(ctx, http)

        val selector = DefaultTrackSelector(ctx).also { a.trackSelector = it }
        val langPrefs = app.session.languagePrefs()

        // Audio: the remembered pick, then the transcode's pick, then the preferred track.
        val audio =
            st.audioIndex
                ?.let { i -> p.audioTracks.firstOrNull { it.index == i } }
                ?: a.transcodeAudioIndex
                    ?.let { i -> p.audioTracks.firstOrNull { it.index == i } }
                ?: TrackPreferences.audio(p.audioTracks, langPrefs, p.defaultAudioIndex)

        // Order matters. On a transcode the subtitle the stream was requested with wins, and that
        // includes -1, which means off. Otherwise a remembered pick wins, and -1 there also means
        // off.
        val subIndex =
            when {
                p.method == PlayMethod.Transcode && a.transcodeSubtitleIndex != null ->
                    a.transcodeSubtitleIndex!!
                st.subIndex != null -> st.subIndex!!
                else ->
                    TrackPreferences
                        .subtitle(p.subtitleTracks, langPrefs, audio?.language, p.defaultSubtitleIndex)
                        ?.index ?: -1
            }
        val sub = p.subtitleTracks.firstOrNull { it.index == subIndex }
        // An image subtitle on a transcode is burned into the picture by the server.
        st.burnedIn = if (p.method == PlayMethod.Transcode && sub != null && isImage(sub)) subIndex else null
        // An index that matches no track is stored as -1, so a stale pick becomes off.
        st.subIndex = if (sub != null) subIndex else -1
        st.audioIndex = audio?.index

        selector.setParameters(
            selector.buildUponParameters()
                .setPreferredAudioLanguage(audio?.language ?: langPrefs.audio)
                .setSelectUndeterminedTextLanguage(false)
                .setIgnoredTextSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .setTrackTypeDisabled(
                    C.TRACK_TYPE_TEXT,
                    // Text stays off when no subtitle is picked or it is burned in.
                    sub == null || st.burnedIn != null,
                ).apply {
                    if (sub != null) setPreferredTextLanguage(sub.language)
                }.build(),
        )

        val renderers =
            DefaultRenderersFactory(ctx)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
                .setEnableDecoderFallback(true)

        // Playback starts after 2.5 s are buffered and resumes after 5 s following a stall. The
        // buffer is kept between 20 s and 60 s.
        val loadControl =
            DefaultLoadControl
                .Builder()
                .setBufferDurationsMs(
                    /* min   */ 20_000,
                    /* max   */ 60_000,
                    /* start */ 2_500,
                    /* rebuf */ 5_000,
                ).build()

        val exo =
            ExoPlayer
                .Builder(ctx, renderers)
                .setMediaSourceFactory(DefaultMediaSourceFactory(factory))
                .setTrackSelector(selector)
                .setLoadControl(loadControl)
                .setHandleAudioBecomingNoisy(true)
                .build()
        a.player = exo
        a.b.playerView.setPlayer(exo)
        exo.addListener(listener)

        val item =
            MediaItem
                .Builder()
                .setUri(p.url)
                .apply { if (p.isHls) setMimeType(MimeTypes.APPLICATION_M3U8) }

        // On transcode only the selected, not burned-in subtitle is attached as a sidecar;
        // on direct play every external subtitle is.
        val attached =
            p.externalSubtitles.filter { x ->
                val stream = p.subtitleTracks.firstOrNull { it.index == x.streamIndex }
                when {
                    // -1 or a burned-in pick means no sidecar at all on a transcode.
                    p.method == PlayMethod.Transcode -> x.streamIndex == st.subIndex && st.burnedIn == null
                    else -> stream != null && stream.isExternal
                }
            }
        // Labels are made unique by numbering the copies.
        val shown = mutableSetOf<String>()
        val subtitles = mutableListOf<MediaItem.SubtitleConfiguration>()
        attached.forEach { x ->
            val stream = p.subtitleTracks.firstOrNull { it.index == x.streamIndex }
            val base = stream?.let(::trackName) ?: x.label ?: "Subtitles"
            var name = base
            var n = 2
            // Duplicates get a number starting at 2: three tracks all named "English" become
            // "English", "English (2)" and "English (3)".
            while (name in shown) name = "$base ($n)".also { n++ }
            // shown keeps insertion order and gets exactly one name per attached entry, so
            // position i in shown lines up with attached[i] when the label map is built below.
            shown += name
            subtitles +=
                MediaItem.SubtitleConfiguration
                    .Builder(Uri.parse(x.url))
                    .setId("$SIDE_PREFIX${x.streamIndex}")
                    .setMimeType(PlaybackPlanner.mimeTypeFor(x.format))
                    .setLanguage(x.language)
                    .setLabel(name)
                    .setSelectionFlags(if (stream?.isForced == true) C.SELECTION_FLAG_FORCED else 0)
                    .build()
        }
        // Label to stream index, used by sidecarIndex when a group's id carries no index.
        st.sideLabels = shown.withIndex().associate { (i, name) -> name to attached[i].streamIndex }
        // Configurations are set only when at least one sidecar is attached.
        if (subtitles.isNotEmpty()) item.setSubtitleConfigurations(subtitles)

        exo.setMediaItem(
            item.build(),
            positionMs.coerceAtLeast(0),
        )
        // In a watch room a guest starts only if the host is playing and not holding.
        val room = a.room
        // Hosts and solo viewers start at once. A guest waits for the room's state.
        exo.playWhenReady = room == null || a.isRoomHost() || (room.isPlaying && !room.isHolding)

        // Selection overrides reference the player's track groups, so they can only be
        // applied once tracks are known.
        exo.addListener(
            object : PlayerListenerAdapter() {
                // Removes itself on the first non-empty track list, so the stored picks are
                // applied once and later track changes do not undo a choice made in a chooser.
                override fun onTracksChanged(tracks: Tracks) {
                    if (tracks.groups.isEmpty()) return
                    exo.removeListener(this)
                    applySelection(a, exo, p)
                }
            },
        )

        exo.prepare()

        a.reportedStart = false
        a.lastReportedMs = positionMs
        a.showControls(true)
    }

    /**
     * Turns the selection state into track selection overrides once the track groups exist.
     */
    private fun applySelection(
        a: PlayerActivity,
        exo: ExoPlayer,
        plan: PlaybackPlan,
    ) {
        val st = state(a)
        val params = exo.trackSelectionParameters.buildUpon()

        // Audio is only overridden outside the transcode path.
        if (plan.method != PlayMethod.Transcode) {
            // Only track 0 of the matched group is checked and selected.
            st.audioIndex?.let { ai -> audioGroup(exo, plan, ai) }?.let { g ->
                if (g.isTrackSupported(0)) {
                    params.setOverrideForType(
                        TrackSelectionOverride(g.mediaTrackGroup, 0),
                    )
                }
            }
        }
        val si = st.subIndex ?: -1
        if (si >= 0 && st.burnedIn == null) {
            textGroup(a, exo, plan, si)?.let { g ->
                params
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, 0))
            }
        } else {
            // Covers "off", a burned-in subtitle and a pick that is still unknown.
            params.clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        }
        exo.trackSelectionParameters = params.build()
    }

    // --- track groups ----------------------------------------------------------

    private fun groupsOf(
        exo: ExoPlayer,
        type: Int,
    ): List<Tracks.Group> =
        exo.currentTracks.groups
            .filter { it.type == type }

    /**
     * The stream index of the sidecar subtitle a group came from, or null when it is embedded.
     *
     * Sidecar configurations carry the id "dna-sub-<streamIndex>"; the label map is the fallback.
     */
    private fun sidecarIndex(
        a: PlayerActivity,
        f: Format,
    ): Int? {
        val id = f.id
        if (id != null) {
            // The prefix is searched for anywhere in the id, not only at the start, so text the
            // player puts in front of the id still matches.
            val at = id.indexOf(SIDE_PREFIX)
            if (at >= 0) {
                val rest = id.substring(at + SIDE_PREFIX.length)
                // Cut at the first character that is neither a digit nor '-'.
                val digits = rest.takeWhile { it.isDigit() || it == '-' }
                // "dna-sub-12" gives 12. An id with the prefix but no number gives null, so the
                // group counts as embedded, and the label map is not consulted.
                return digits.toIntOrNull()
            }
        }
        f.label?.let { return state(a).sideLabels[it] }
        return null
    }

    private fun textGroup(
        a: PlayerActivity,
        exo: ExoPlayer,
        plan: PlaybackPlan,
        index: Int,
    ): Tracks.Group? {
        val groups = groupsOf(exo, C.TRACK_TYPE_TEXT)
        groups.firstOrNull { sidecarIndex(a, it.getTrackFormat(0)) == index }?.let { return it }
        // These are the groups without a sidecar index, that is, the embedded ones.
        val embeddedGroups = groups.filter { sidecarIndex(a, it.getTrackFormat(0)) == null }

        // Embedded groups are matched to the embedded subtitle streams by position,
        // or by language when the counts differ.
        val embedded =
            plan.subtitleTracks
                .filter { !it.isExternal }
                .sortedBy { it.index }
        val i = embedded.indexOfFirst { it.index == index }
        if (i < 0) return null
        // Same counts: the position among embedded streams sorted by index picks the group. With
        // embedded streams 2, 5 and 7 and three groups, index 5 maps to the second group.
        if (embeddedGroups.size == embedded.size) return embeddedGroups[i]

        val lang = embedded[i].language
        return embeddedGroups.firstOrNull { TrackPreferences.sameLanguage(it.getTrackFormat(0).language, lang) }
    }

    private fun audioGroup(
        exo: ExoPlayer,
        plan: PlaybackPlan,
        index: Int,
    ): Tracks.Group? {
        val groups = groupsOf(exo, C.TRACK_TYPE_AUDIO)
        val wanted = plan.audioTracks.sortedBy { it.index }
        val i = wanted.indexOfFirst { it.index == index }
        if (i < 0) return null
        // Every audio group is counted here. With streams 1 and 3 and two groups, index 3 maps to
        // the second group. The override in applySelection and selectAudio always takes track 0 of
        // the group.
        if (groups.size == wanted.size) return groups[i]
        // Counts differ: match by language instead of position.
        val lang = wanted[i].language
        return groups.firstOrNull {
            TrackPreferences.sameLanguage(
                it.getTrackFormat(0).language,
                lang,
            )
        }
    }

    // --- labels ----------------------------------------------------------------

    /** English language name for [code], or null when none is known. */
    private fun languageName(code: String?): String? {
        if (code == null) return null
        // A three-letter code is first mapped to two letters: "eng" becomes "en", and the display
        // name is "English".
        val iso2 = TrackPreferences.iso3(code)?.let(::iso3to2) ?: code
        val name = Locale.forLanguageTag(iso2).getDisplayLanguage(Locale.ENGLISH)
        // Locale gives back the code itself when it has no name for it. That result is treated as
        // unknown.
        return name.takeIf { it.isNotBlank() && !it.equals(code, ignoreCase = true) }
    }

    private fun iso3to2(iso3: String): String? =
        Locale.getAvailableLocales().firstOrNull {
            // getISO3Language throws for locales without a three-letter code. Those locales are
            // skipped rather than ending the search.
            runCatching { it.isO3Language == iso3 }.getOrDefault(false)
        }?.language

    fun trackName(s: MediaStream): String {
        val lang = languageName(s.language)
        val title = s.title?.takeIf { it.isNotBlank() }
        val displayTitle = s.displayTitle?.takeIf { it.isNotBlank() }
        val head =
            when {
                lang == null -> displayTitle ?: title ?: "Track ${s.index}"
                // A title that already names the language is dropped, so the label is not "English
                // – English".
                title == null || title.contains(lang, ignoreCase = true) -> lang
                else -> "$lang – $title"
            }

        val bits = mutableListOf<String>()
        s.codec?.let { bits += codecName(it) }
        if (s.isAudio) s.channels?.let { bits += channelsName(it) }
        if (s.isForced) bits += "Forced"
        if (title?.contains("sdh", ignoreCase = true) == true ||
            title?.contains("hearing", ignoreCase = true) == true
        ) {
            bits += "SDH"
        }
        if (s.isExternal) bits += "External"
        if (s.isDefault) bits += "Default"
        // Example: "English  ·  AAC · Stereo · Default". distinct() removes repeats, such as when
        // two tags resolve to the same text.
        return if (bits.isEmpty()) head else "$head  ·  ${bits.distinct().joinToString(" · ")}"
    }

    private fun codecName(c: String): String =
        when (c.lowercase()) {
            "eac3" -> "Dolby Digital+"
            "ac3" -> "Dolby Digital"
            "truehd" -> "TrueHD"
            "dts" -> "DTS"
            "aac" -> "AAC"
            "flac" -> "FLAC"
            "mp3" -> "MP3"
            "opus" -> "Opus"
            "ass", "ssa" -> "ASS"
            "subrip", "srt" -> "SRT"
            "webvtt", "vtt" -> "WebVTT"
            "mov_text", "tx3g" -> "Text"
            "pgs", "pgssub", "hdmv_pgs_subtitle" -> "PGS"
            "dvdsub", "dvd_subtitle", "vobsub" -> "VobSub"
            "dvbsub", "dvb_subtitle" -> "DVB"
            else -> c.uppercase()
        }

    private fun channelsName(n: Int): String =
        when (n) {
            1 -> "Mono"
            2 -> "Stereo"
            6 -> "5.1"
            8 -> "7.1"
            else -> "${n}ch"
        }

    // --- choosers --------------------------------------------------------------

    /** Subtitle chooser; embedded tracks first, then external ones. */
    @JvmStatic
    fun showSubtitleChooser(a: PlayerActivity) {
        val plan = a.plan ?: return
        a.cancelHide()
        val st = state(a)

        val subs = plan.subtitleTracks.sortedWith(compareBy({ if (it.isExternal) 1 else 0 }, { it.index }))
        if (subs.isEmpty()) {
            Ui.choose(
                a,
                a.getString(R.string.player_subtitles),
                listOf("No subtitles are available for this title"),
            ) { resume(a) }
            return
        }

        // Image subtitles on a transcode are marked as drawn into the picture.
        val rows = mutableListOf<String>()
        rows += a.getString(R.string.player_subtitles_off)
        for (s in subs) {
            val note =
                if (isImage(s) && plan.method == PlayMethod.Transcode) {
                    "  (shown in picture)"
                } else {
                    ""
                }
            rows += trackName(s) + note
        }
        val current = st.subIndex ?: -1
        // Row 0 is "Off", so track rows are shifted by one. An index not in the list gives -1 + 1
        // = 0, which preselects Off.
        val preselect = if (current < 0) 0 else (subs.indexOfFirst { it.index == current } + 1).coerceAtLeast(0)

        Ui
            .choose(
                a,
                a.getString(R.string.player_subtitles),
                rows,
                preselect,
            ) { which ->
                if (which == 0) {
                    selectSubtitle(a, null)
                } else {
                    // which is 1-based over subs because of the Off row.
                    selectSubtitle(a, subs[which - 1])
                }
            }.setOnDismissListener { resume(a) }
    }

    /** Picks [s] (null = subtitles off) for the current playback method. */
    private fun selectSubtitle(
        a: PlayerActivity,
        s: MediaStream?,
    ) {
        val plan = a.plan ?: return
        val exo = a.player ?: return
        val st = state(a)
        val app = DnaApp.from(a)

        // Subtitles off.
        if (s == null) {
            remember(app, audio = null, subtitle = "off")
            st.subIndex = -1
            if (plan.method == PlayMethod.Transcode) a.transcodeSubtitleIndex = -1
            // Text selection cannot remove a burned-in subtitle, so the stream is requested again
            // with subtitle -1.
            if (st.burnedIn != null) {
                // A burned-in subtitle needs a new stream without it.
                st.burnedIn = null
                a.transcodeSubtitleIndex = -1
                a.reprepareAtCurrentPosition()
                return
            }
            exo.trackSelectionParameters =
                exo.trackSelectionParameters
                    .buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
            return
        }

        // Only a language that resolves to a three-letter code is stored as the new default.
        TrackPreferences.iso3(s.language)?.let { remember(app, audio = null, subtitle = it) }

        // No tracks yet on direct play: record the pick, applySelection picks it up.
        if (exo.currentTracks.groups.isEmpty() && plan.method != PlayMethod.Transcode) {
            st.subIndex = s.index
            return
        }

        val group =
            if (!isImage(s) || plan.method != PlayMethod.Transcode) textGroup(a, exo, plan, s.index) else null
        // While a subtitle is burned in, switching to another one also needs a new stream without
        // the burned-in one.
        if (group != null && st.burnedIn == null) {
            st.subIndex = s.index
            if (plan.method == PlayMethod.Transcode) a.transcodeSubtitleIndex = s.index
            exo.trackSelectionParameters =
                exo.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setOverrideForType(
                        TrackSelectionOverride(group.mediaTrackGroup, 0),
                    ).build()
            return
        }

        // No usable text group: re-prepare at the current position with this subtitle
        // in the transcode, keeping the chosen audio.
        st.subIndex = s.index
        a.transcodeSubtitleIndex = s.index
        // Keeps the audio that is playing when the transcode is requested again. An audio index
        // that is already set is left as it is.
        if (a.transcodeAudioIndex == null) a.transcodeAudioIndex = st.audioIndex ?: plan.defaultAudioIndex
        a.reprepareAtCurrentPosition()
    }

    /** Audio chooser. */
    @JvmStatic
    fun showAudioChooser(a: PlayerActivity) {
        val plan = a.plan ?: return
        a.cancelHide()
        val st = state(a)

        val audios = plan.audioTracks.sortedBy { it.index }
        if (audios.isEmpty()) {
            Ui.choose(
                a,
                a.getString(R.string.player_audio),
                listOf("This title has a single audio track"),
            ) { resume(a) }
            return
        }

        // Preselect the track that is playing: the remembered pick, then the transcode's, then the default.
        val playing = st.audioIndex ?: a.transcodeAudioIndex ?: plan.defaultAudioIndex
        // Falls back to the first row when nothing matches or no index is known.
        val preselect = audios.indexOfFirst { playing != null && it.index == playing }.coerceAtLeast(0)
        Ui
            .choose(
                a,
                a.getString(R.string.player_audio),
                audios.map(::trackName),
                preselect,
            ) { which -> selectAudio(a, audios[which]) }
            .setOnDismissListener { resume(a) }
    }

    private fun selectAudio(
        a: PlayerActivity,
        s: MediaStream,
    ) {
        val plan = a.plan ?: return
        val exo = a.player ?: return
        val st = state(a)
        TrackPreferences.iso3(s.language)?.let { remember(DnaApp.from(a), audio = it, subtitle = null) }
        st.audioIndex = s.index

        if (plan.method != PlayMethod.Transcode) {
            // No tracks yet: the recorded pick is applied once they arrive.
            if (exo.currentTracks.groups.isEmpty()) return
            val group = audioGroup(exo, plan, s.index)
            if (group != null && group.isTrackSupported(0)) {
                exo.trackSelectionParameters =
                    exo.trackSelectionParameters
                        .buildUpon()
                        .setOverrideForType(
                            TrackSelectionOverride(group.mediaTrackGroup, 0),
                        ).build()
                return
            }
        }

        // Transcode, or no matching direct-play group: re-prepare at the current
        // position with the new audio stream.
        a.transcodeAudioIndex = s.index
        // Keeps the current subtitle across the new stream. No pick is sent as -1, which means
        // off.
        a.transcodeSubtitleIndex = st.subIndex ?: -1
        a.reprepareAtCurrentPosition()
    }

    // --- helpers ---------------------------------------------------------------

    /** Persists the listener's choice as the new language defaults. */
    private fun remember(
        app: DnaApp,
        audio: String?,
        subtitle: String?,
    ) {
        // A null argument keeps the stored value, so an audio pick never clears the subtitle
        // preference and the reverse.
        val prefs = app.session.languagePrefs()
        app.session.saveLanguagePrefs(
            LanguagePrefs(
                audio = audio ?: prefs.audio,
                subtitles = subtitle ?: prefs.subtitles,
            ),
        )
    }

    private fun resume(a: PlayerActivity) {
        val exo = a.player ?: return
        // Controls hide again only while playing. When paused they stay visible.
        if (exo.isPlaying) a.scheduleHide()
    }

    /** Selection state per player activity. */
    private val states = WeakHashMap<PlayerActivity, State>()

    /**
     * Entries go away once the activity is no longer reachable. A new activity starts with an
     * empty State.
     */
    private fun state(a: PlayerActivity) = states.getOrPut(a) { State() }

    private class State {
        var subIndex: Int? = null
        var audioIndex: Int? = null
        var burnedIn: Int? = null
        var sideLabels: Map<String, Int> = emptyMap()
    }

    /** Whether [s] is a picture-based subtitle that cannot be side-loaded as text. */
    fun isImage(s: MediaStream): Boolean {
        // Without a codec, only the text flag decides.
        val c = s.codec?.lowercase() ?: return !s.isTextSubtitleStream
        // Listed picture codecs are always image subtitles. Other codecs count as image only when
        // they are not flagged as text and no sidecar format is known for them.
        return c in IMAGE_CODECS || (!s.isTextSubtitleStream && PlaybackPlanner.subtitleFormat(c) == null)
    }

    private val IMAGE_CODECS =
        setOf(
            "pgs", "pgssub", "hdmv_pgs_subtitle",
            "dvdsub", "dvd_subtitle", "vobsub",
            "dvbsub", "dvb_subtitle",
            "sub",
        )

    private const val SIDE_PREFIX = "dna-sub-"
}
