/*
 * Tests PlaybackPlanner.plan on hand-built PlaybackInfo responses, so no request is sent; it runs
 * under Robolectric. The api's base URL ends in "/emby/", and every expected URL joins paths to
 * the base without that slash. The cases cover direct play with text subtitles beside the file,
 * the server's transcode URL with a VTT sidecar per text subtitle, a built HLS URL when the server
 * gives none, and the errors for what cannot be played.
 */
package vip.dnamedia.tv.core

import androidx.media3.common.MimeTypes
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackPlannerTest {
    /**
     * The base ends with a slash, while the expected URLs use base without it, so a doubled slash
     * would fail the asserts.
     */
    private val api = EmbyApi("http://emby.test/emby/", ClientIdentity("DNA Media TV", "1", "TV", "dev"), OkHttpClient()) { "tok" }
    private val base = "http://emby.test/emby"

    private fun sub(index: Int, codec: String, text: Boolean = true, deliveryUrl: String? = null) =
        MediaStream(index, "Subtitle", codec, "eng", isTextSubtitleStream = text, deliveryUrl = deliveryUrl)

    /**
     * Stream 1 is audio and 4 is an image subtitle, so neither may become a sidecar; 2 brings its
     * own delivery URL and 3 has none.
     */
    private val streams = listOf(
        MediaStream(1, "Audio", "aac", "eng"),
        sub(2, "subrip", deliveryUrl = "/Videos/i1/s1/Subtitles/2/0/Stream.srt?api_key=tok"),
        sub(3, "ass"),
        sub(4, "PGSSUB", text = false),
    )

    /**
     * The PlaybackInfo carries play session id "ps", which the built URLs pass on as
     * PlaySessionId.
     */
    private fun plan(source: MediaSource, forceTranscode: Boolean = false) =
        PlaybackPlanner.plan(api, "i1", PlaybackInfoResponse(listOf(source), "ps"), "tok", forceTranscode)

    private fun ExternalSubtitle.row() = "$streamIndex $format $url"

    @Test
    fun directPlayStreamsTheFileWithItsTextSubtitlesBeside() {
        // The container is given as "MKV" and the expected file URL ends in ".mkv".
        val p = plan(MediaSource("s1", "MKV", supportsDirectPlay = true, supportsTranscoding = true, mediaStreams = streams))
        assertEquals(PlayMethod.DirectPlay, p.method)
        assertEquals("$base/Videos/i1/stream.mkv?Static=true&MediaSourceId=s1&PlaySessionId=ps&api_key=tok", p.url)
        // Only text subtitles appear: 2 keeps its delivery URL with the base in front and "subrip"
        // named srt, while 3 gets a URL built from the source id and index with its own ass
        // format.
        assertEquals(listOf(
            "2 srt $base/Videos/i1/s1/Subtitles/2/0/Stream.srt?api_key=tok",
            "3 ass $base/Videos/i1/s1/Subtitles/3/Stream.ass?api_key=tok",
        ), p.externalSubtitles.map { it.row() })
        // ass and ssa both map to the SSA MIME type.
        assertEquals(
            listOf(MimeTypes.APPLICATION_SUBRIP, MimeTypes.TEXT_VTT, MimeTypes.TEXT_SSA, MimeTypes.TEXT_SSA),
            listOf("srt", "vtt", "ass", "ssa").map(PlaybackPlanner::mimeTypeFor),
        )
    }

    @Test
    fun otherwiseTheServersTranscodeWithAVttSidecarForEachTextSubtitle() {
        // The transcode URL is relative and keeps the path's case as the server gave it.
        val served = MediaSource("s1", "mkv", supportsTranscoding = true, transcodingUrl = "/videos/i1/master.m3u8?MediaSourceId=s1", mediaStreams = streams)
        val p = plan(served)
        assertEquals(PlayMethod.Transcode, p.method)
        // The server's URL is kept as given, with only api_key added after its own query.
        assertEquals("$base/videos/i1/master.m3u8?MediaSourceId=s1&api_key=tok", p.url)
        // On transcode each text subtitle, the ass one included, is asked for as a vtt file built
        // from the source id and index.
        assertEquals(listOf(
            "2 vtt $base/Videos/i1/s1/Subtitles/2/Stream.vtt?api_key=tok",
            "3 vtt $base/Videos/i1/s1/Subtitles/3/Stream.vtt?api_key=tok",
        ), p.externalSubtitles.map { it.row() })
        // A retry after a direct-play error asks for the transcode even where direct play is allowed.
        assertEquals(PlayMethod.Transcode, plan(served.copy(supportsDirectPlay = true), forceTranscode = true).method)
    }

    @Test
    fun withoutATranscodeUrlTheHlsUrlIsBuilt() {
        // No transcode URL and an empty source id: the URL is built, and MediaSourceId falls back
        // to the item id i1.
        val p = plan(MediaSource("", "mkv", supportsDirectStream = true))
        assertEquals(PlayMethod.Transcode, p.method)
        assertEquals("$base/Videos/i1/master.m3u8?MediaSourceId=i1&PlaySessionId=ps&VideoCodec=h264&AudioCodec=aac,mp3" +
            "&SegmentContainer=ts&TranscodingMaxAudioChannels=6&ManifestSubtitles=vtt&api_key=tok", p.url)
    }

    @Test
    fun whatCannotBePlayedIsAPlaybackErrorWithTheReason() {
        // The cast makes any failure of another type fail the test instead of passing.
        fun error(info: PlaybackInfoResponse) =
            runCatching { PlaybackPlanner.plan(api, "i1", info, "tok") }.exceptionOrNull() as AppError.Playback
        // An errorCode of NotAllowed gives the account message.
        assertEquals("Your account isn't allowed to play this title.", error(PlaybackInfoResponse(errorCode = "NotAllowed")).message)
        // A response with no media sources gives the no-file message.
        assertEquals("This title has no playable video file.", error(PlaybackInfoResponse()).message)
        // A source that supports neither direct play nor transcoding gives a message containing
        // "can't be played".
        assertTrue(error(PlaybackInfoResponse(listOf(MediaSource("s1", "mkv")))).message!!.contains("can't be played"))
    }
}
