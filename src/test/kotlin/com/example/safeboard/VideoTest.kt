/*
 * Exercises video playback through the app's screen and the pieces behind it: VideoPlayerPool,
 * StableVideoContainer, NearEndFilterFlow and PrefetchVideosCollector. One MockWebServer answers
 * board JSON, serves a short MP4 for media paths and 404 for paths under /gone/. videoRequest then
 * picks the MP4 fetches out of the recorded requests. The pool hands out one shared player, so
 * openVideo can fetch the very player the details screen uses. Teardown releases that player
 * before the next test.
 */
package com.example.safeboard

import android.graphics.Matrix
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import com.example.safeboard.data.BooruEngine
import com.example.safeboard.data.BooruPost
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The video job and the rules it rests on: pool, resize transform, near-end and prefetch filters. */
@RunWith(RobolectricTestRunner::class)
class VideoTest {
    /**
     * The reset runs before the activity rule so the activity's view model belongs to this test's
     * application.
     */
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    private val server = MockWebServer()
    /**
     * The path is resolved against the working directory the tests run in.
     */
    private val clip = File("stubs/boards/media/clip.mp4").readBytes()

    @After
    fun stop() {
        // The pool outlives each test, so its player is released here before the server stops.
        VideoPlayerPool.releaseAll()
        server.shutdown()
    }

    /** Board answers with the given JSON; every .mp4 path but those under /gone/ gets the stand-in's short clip. */
    private fun serve(boardJson: String) {
        // Replaces any earlier dispatcher. The /gone/ check comes first, so a /gone/ path ending
        // in .mp4 still gets 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.startsWith("/gone/")) MockResponse().setResponseCode(404)
                else if (request.path!!.endsWith(".mp4")) MockResponse().setBody(Buffer().write(clip)).setHeader("Content-Type", "video/mp4")
                else MockResponse().setBody(boardJson).setHeader("Content-Type", "application/json")
        }
    }

    private fun videoRequest(): RecordedRequest? {
        while (true) {
            // Waits up to 10 seconds for each request and gives null when none arrives in that
            // time.
            val request = server.takeRequest(10, TimeUnit.SECONDS) ?: return null
            // Board JSON, thumbnail and other requests are skipped; only an .mp4 path counts.
            if (request.path!!.endsWith(".mp4")) return request
        }
    }

    /** Opens the feed's only post, a video at [url], and gives the pooled player it is put on. */
    private fun openVideo(id: Long, url: String, source: String = ""): SafeBoardExoVideoPlayer {
        // The thumbnail is on this server too, so its request is recorded and must be skipped by
        // videoRequest.
        serve(gelbooruPage("""{"id":$id,"tags":"sky","file_url":"$url","source":"$source","preview_url":"${server.url("/t/$id.jpg")}"}"""))
        // The referer set on the board is expected on the post's video requests.
        rule.feedFrom(server.board("gel", BooruEngine.GELBOORU).copy(mediaReferer = "https://referer.test/"))
        rule.onNodeWithContentDescription("Beitrag $id").performClick()
        // Asking the pool with the post's own URL and referer returns the player already in use
        // without reloading it, as the pool test below shows.
        return VideoPlayerPool.get(rule.activity, url, "https://referer.test/")
    }

    /**
     * Depth-first search for the first TextureView under a view.
     */
    private fun textureIn(view: View): TextureView? =
        view as? TextureView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { textureIn(it) }

    @Test
    fun aVideoPostPlaysInThePooledPlayerWithItsRefererAndPausesOnLeaving() {
        val url = server.url("/media/7.mp4").toString()
        val player = openVideo(7, url)
        assertEquals(url, player.debugSnapshot().url)
        // The video was fetched with the board's referer header.
        assertEquals("https://referer.test/", videoRequest()?.getHeader("Referer"))
        rule.onNodeWithContentDescription("Video").performClick()
        assertTrue(player.isPlaying)
        rule.onNodeWithText("Zurück").performClick()
        rule.onNodeWithContentDescription("Beitrag 7").assertIsDisplayed()
        // Leaving the details pauses the pooled player.
        assertFalse(player.isPlaying)
    }

    @Test
    fun afterFullscreenTheInlineContainerHasThePictureAgainAndPlaybackGoesOn() {
        val player = openVideo(9, server.url("/media/9.mp4").toString())
        rule.onNodeWithContentDescription("Video").performClick()
        rule.onNodeWithText("Vollbild").performClick()
        rule.onNodeWithText("Schließen").performClick()
        rule.waitForIdle()

        // After fullscreen closes, the TextureView found in the window has a surface listener set
        // again.
        assertNotNull(textureIn(rule.activity.window.decorView)!!.surfaceTextureListener)
        assertTrue(player.isPlaying)
    }

    @Test
    fun aFailedAddressHandsOnToTheNextCandidate() {
        val mirror = server.url("/media/8.mp4").toString()
        // The post's file URL answers 404, and its source field names a working address for the
        // same clip.
        val player = openVideo(8, server.url("/gone/8.mp4").toString(), source = mirror)
        // The details look for an error every 250 ms of the test's clock.
        settle { rule.mainClock.advanceTimeBy(250); player.debugSnapshot().let { it.url == mirror && it.playbackState == "READY" } }
        // Once the second address plays, no load error is on screen.
        rule.onNodeWithText("Video konnte nicht geladen werden").assertDoesNotExist()
        rule.onNodeWithContentDescription("Video").performClick()
        assertTrue(player.isPlaying)
    }

    @Test
    fun thePoolKeepsOnePlayerAndReloadsItOnlyForANewUrl() {
        val first = VideoPlayerPool.get(rule.activity, "https://media.test/a.mp4", "https://ref.test/")
        val version = first.renderVersion
        // Same URL gives the same instance and an unchanged renderVersion, so nothing was
        // reloaded.
        assertSame(first, VideoPlayerPool.get(rule.activity, "https://media.test/a.mp4", "https://ref.test/"))
        assertEquals(version, first.renderVersion)
        // A new URL still gives the same instance, but renderVersion rises by one and the player
        // now points at b.mp4.
        assertSame(first, VideoPlayerPool.get(rule.activity, "https://media.test/b.mp4", "https://ref.test/"))
        assertEquals(version + 1, first.renderVersion)
        assertEquals("https://media.test/b.mp4", first.debugSnapshot().url)
    }

    @Test
    fun theContainerLetterboxesForFitAndCropsForFill() {
        val player = VideoPlayerPool.get(rule.activity, "https://media.test/a.mp4", "https://ref.test/")
        fun scales(mode: VideoResizeMode): List<Float> {
            // A fresh container per mode, bound to the one pooled player.
            val container = StableVideoContainer(rule.activity)
            container.bind(player, mode)
            // The player has no decoded frame here, so the video's 16:9 ratio is given as if it had one.
            StableVideoContainer::class.java.getDeclaredField("videoAspectRatio").apply { isAccessible = true }.setFloat(container, 16f / 9f)
            // A 400 by 300 box, ratio 1.333, holding a video of ratio 1.778.
            container.layout(0, 0, 400, 300)
            val values = FloatArray(9).also { (container.getChildAt(0) as TextureView).getTransform(Matrix()).getValues(it) }
            // Rounds each scale to three decimals so float noise cannot break the comparison.
            return listOf(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]).map { Math.round(it * 1000) / 1000f }
        }
        // FIT keeps the width of 400; the height becomes 400 / 1.778 = 225, and 225 / 300 gives
        // the 0.75 y scale.
        assertEquals(listOf(1f, 0.75f), scales(VideoResizeMode.FIT))
        // CENTER gives the same letterbox as FIT at this size.
        assertEquals(listOf(1f, 0.75f), scales(VideoResizeMode.CENTER))
        // FILL keeps the height of 300; the width becomes 300 × 1.778 = 533, and 533 / 400 gives
        // the 1.333 x scale, cropping the sides.
        assertEquals(listOf(1.333f, 1f), scales(VideoResizeMode.FILL))
    }

    @Test
    fun onlyTheLastFivePostsAskForMoreAndOnlyVideosHereAndNextArePreloaded() = runBlocking {
        // Six posts at indices 0 to 5; only post 3, at index 2, is an image.
        val posts = (1L..6L).map { id ->
            BooruPost(id = id, fileUrl = server.url("/media/$id.${if (id == 3L) "jpg" else "mp4"}").toString())
        }.map { it.copy(providerMediaReferer = "https://ref.test/") }
        // Indices 1 to 5 are the last five of six posts, so index 0 is dropped while 1 and 5 pass.
        assertEquals(listOf(1, 5), NearEndFilterFlow(flowOf(0, 1, 5), mutableStateOf(posts)).toList())
        // With no posts, no index counts as near the end.
        assertEquals(emptyList<Int>(), NearEndFilterFlow(flowOf(0, 1), mutableStateOf(emptyList<BooruPost>())).toList())

        // Only media paths matter here; the board body is unused.
        serve("{}")
        // Index 2 is the jpg post, so nothing is fetched for it; index 3, the next post, is an mp4
        // and is preloaded with its referer.
        PrefetchVideosCollector(mutableStateOf(posts), rule.activity).emit(2)
        val preloaded = videoRequest()
        assertEquals("/media/4.mp4", preloaded?.path)
        assertEquals("https://ref.test/", preloaded?.getHeader("Referer"))
        // No further video fetch comes within 10 seconds, so post 5 at index 4, past the next one,
        // is not preloaded.
        assertNull(videoRequest())
    }
}
