/*
 * Builds a playback plan from the server's playback-info response by trying three routes in order:
 * direct play of the source file, then the server's own transcoding URL, then a fallback HLS
 * master URL. planBase reads only the first media source and carries its audio and subtitle
 * streams and default indexes into every plan. Only the direct-play route builds subtitle sidecar
 * URLs. plan wraps planBase and passes its result through PlayerTracks.enhancePlan, so callers
 * receive the enhanced plan.
 */
package vip.dnamedia.tv.core

import vip.dnamedia.tv.ext.PlayerTracks

/**
 * Turns a [PlaybackInfoResponse] into a [PlaybackPlan].
 *
 * - **Direct play** returns the container's own file
 *   (`/Videos/<itemId>/stream.<container>?Static=true&MediaSourceId=<src>[&PlaySessionId=]&api_key=`).
 * - **Otherwise HLS** via the server's own transcoding URL, or a
 *   conventional `master.m3u8` URL when the server gives none.
 */
object PlaybackPlanner {
    /**
     * Throws AppError.Playback on a server error code, on a response with no media sources, or
     * when neither fallback route is allowed.
     */
    @Throws(AppError.Playback::class)
    fun planBase(
        api: EmbyApi,
        itemId: String,
        info: PlaybackInfoResponse,
        token: String,
        forceTranscode: Boolean,
    ): PlaybackPlan {
        // Server-reported errors abort before any planning.
        info.errorCode?.let { throw AppError.Playback(playbackErrorMessage(it)) }

        val source = info.mediaSources.firstOrNull()
            ?: throw AppError.Playback("This title has no playable video file.")

        // An empty source id is replaced by itemId, so the same value fills every URL and the
        // plan's mediaSourceId.
        val mediaSourceId = source.id.ifEmpty { itemId }
        val playSessionId = info.playSessionId
        val audio = source.audioStreams
        val subs = source.subtitleStreams

        // forceTranscode skips direct play even when the source supports it, sending control to
        // the transcoding routes.
        if (!forceTranscode && source.supportsDirectPlay) {
            // Lowercased so that a container of "MKV" gives a URL ending in stream.mkv and a
            // container field of "mkv".
            val container = source.container.orEmpty().lowercase()
            // Text-based subtitles get their own loadable file URL: the
            // server's DeliveryUrl when present, otherwise the conventional
            // per-subtitle stream URL.
            val externalSubs = subs.filter { it.isTextSubtitleStream || isTextCodec(it.codec) }
                .mapNotNull { sub ->
                    val fmt = subtitleFormat(sub.codec) ?: return@mapNotNull null
                    // A stream whose codec has no known text format is dropped by the null return
                    // above, even when the server flags it as text. With no DeliveryUrl, index 3
                    // with codec "subrip" gives .../Subtitles/3/Stream.srt?api_key=<token>.
                    val url = sub.deliveryUrl?.let { api.absolute(it) } ?: run {
                        val base = api.baseUrl.trimEnd('/')
                        "$base/Videos/$itemId/$mediaSourceId/Subtitles/${sub.index}/Stream.$fmt" +
                            "?api_key=$token"
                    }
                    // Keeps the server's stream index, so each sidecar can be matched to its entry
                    // in subtitleTracks.
                    ExternalSubtitle(sub.index, url, fmt, sub.label, sub.language)
                }
            val base = api.baseUrl.trimEnd('/')
            val q = buildString {
                // "Static=true" asks for the container's own bytes rather than
                // a server-side re-encode.
                append("?Static=true&MediaSourceId=").append(mediaSourceId)
                // A null session id leaves the parameter out entirely instead of sending it empty.
                if (playSessionId != null) append("&PlaySessionId=").append(playSessionId)
                append("&api_key=").append(token)
            }
            return PlaybackPlan(
                url = "$base/Videos/$itemId/stream.$container$q",
                method = PlayMethod.DirectPlay,
                mediaSourceId = mediaSourceId,
                playSessionId = playSessionId,
                container = container,
                audioTracks = audio,
                subtitleTracks = subs,
                defaultAudioIndex = source.defaultAudioStreamIndex,
                defaultSubtitleIndex = source.defaultSubtitleStreamIndex,
                externalSubtitles = externalSubs,
            )
        }

        val transcoding = source.transcodingUrl
        // Needs both a transcoding URL and supportsTranscoding. If either is missing, control
        // falls through to the fallback route.
        if (transcoding != null && source.supportsTranscoding) {
            var url = api.absolute(transcoding)
            // Adds the token only when it isn't already present, joining with & or ? depending on
            // whether a query exists. For example, ".../master.m3u8?x=1" becomes
            // ".../master.m3u8?x=1&api_key=<token>".
            if (!url.contains("api_key=")) {
                url += if (url.contains('?')) "&" else "?"
                url += "api_key=$token"
            }
            return PlaybackPlan(
                url = url,
                method = PlayMethod.Transcode,
                mediaSourceId = mediaSourceId,
                playSessionId = playSessionId,
                container = null,
                audioTracks = audio,
                subtitleTracks = subs,
                defaultAudioIndex = source.defaultAudioStreamIndex,
                defaultSubtitleIndex = source.defaultSubtitleStreamIndex,
                externalSubtitles = emptyList(),
            )
        }

        // No usable TranscodingUrl: fall back to the conventional HLS master
        // URL with a conservative H.264/AAC/TS profile.
        if (!source.supportsTranscoding && !source.supportsDirectStream) {
            // Reached only when the source supports neither transcoding nor direct stream. A
            // source that supports transcoding but has no URL still gets the fallback.
            throw AppError.Playback("This title can't be played on this device right now.")
        }
        val base = api.baseUrl.trimEnd('/')
        val q = buildString {
            append("?MediaSourceId=").append(mediaSourceId)
            if (playSessionId != null) append("&PlaySessionId=").append(playSessionId)
            append("&VideoCodec=h264")
            append("&AudioCodec=aac,mp3")
            append("&SegmentContainer=ts")
            append("&TranscodingMaxAudioChannels=6")
            append("&ManifestSubtitles=vtt")
            append("&api_key=").append(token)
        }
        return PlaybackPlan(
            url = "$base/Videos/$itemId/master.m3u8$q",
            method = PlayMethod.Transcode,
            mediaSourceId = mediaSourceId,
            playSessionId = playSessionId,
            container = null,
            audioTracks = audio,
            subtitleTracks = subs,
            defaultAudioIndex = source.defaultAudioStreamIndex,
            defaultSubtitleIndex = source.defaultSubtitleStreamIndex,
            externalSubtitles = emptyList(),
        )
    }

    /**
     * A codec counts as text only when subtitleFormat recognises it.
     */
    private fun isTextCodec(codec: String?) = subtitleFormat(codec) != null

    /**
     * Matching ignores case, and a null codec yields null.
     */
    fun subtitleFormat(codec: String?): String? = when (codec?.lowercase()) {
        "subrip", "srt" -> "srt"
        "ass" -> "ass"
        "ssa" -> "ssa"
        "webvtt", "vtt" -> "vtt"
        else -> null // not a text subtitle codec
    }

    /** MIME type for a subtitle format. */
    fun mimeTypeFor(format: String): String = when (format) {
        "srt" -> "application/x-subrip"
        "vtt" -> "text/vtt"
        "ass", "ssa" -> "text/x-ssa"
        else -> "text/x-unknown"
    }

    /**
     * Known server codes map to fixed messages. Any other code is shown inside the generic
     * message, for example "Playback couldn't start (Foo)."
     */
    private fun playbackErrorMessage(code: String): String = when (code) {
        "NoCompatibleStream" -> "This title has no stream this television can play."
        "NotAllowed" -> "Your account isn't allowed to play this title."
        "RateLimitExceeded" -> "Too many streams are playing on this account. Stop one and try again."
        else -> "Playback couldn't start ($code)."
    }

    /**
     * This is the public entry point, and forceTranscode defaults to false. Enhancement runs on
     * every plan, whichever route planBase chose.
     */
    @Throws(AppError.Playback::class)
    fun plan(
        api: EmbyApi,
        itemId: String,
        info: PlaybackInfoResponse,
        token: String,
        forceTranscode: Boolean = false,
    ): PlaybackPlan = PlayerTracks.enhancePlan(api, itemId, token, planBase(api, itemId, info, token, forceTranscode))
}
