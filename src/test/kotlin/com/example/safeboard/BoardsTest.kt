/*
 * Drives a real BooruRepository against one local MockWebServer and checks two things: the query
 * each engine is sent, and how its JSON becomes posts. Every test installs a dispatcher through
 * answer. It makes boards with board, so each engine's endpoint path points at this server. It
 * runs searches, then reads the recorded requests back with takeRequest, which returns them in
 * arrival order. The searches are awaited one after another inside runBlocking, so that order
 * matches the order of the calls.
 */
package com.example.safeboard

import com.example.safeboard.data.BooruEngine
import com.example.safeboard.data.BooruRepository
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the feed rests on: each API family asked and parsed, tags, credentials, error shapes. */
@RunWith(RobolectricTestRunner::class)
class BoardsTest {
    /**
     * One server serves every board in a test; the endpoint paths set by board tell the engines
     * apart.
     */
    private val server = MockWebServer()
    private val repository = BooruRepository()

    /**
     * Stops the server after each test so no dispatcher or recorded request carries into the next.
     */
    @After
    fun stop() = server.shutdown()

    @Test
    fun eachApiFamilyIsAskedInItsOwnFormAndParsed() = runBlocking {
        // The path picks the answer: index.php is the GELBOORU endpoint and posts.json the
        // DANBOORU one. Anything else falls to MOEBOORU's post.json.
        server.answer { request ->
            when (request.requestUrl!!.encodedPath) {
                "/index.php" -> gelbooruPage(gelbooruPost(7, "sky night", "mp4"))
                "/posts.json" -> """[{"id":8,"tag_string":"sky night","tag_string_general":"night","tag_string_artist":"ann","file_ext":"gif","file_url":"https://media.test/8.gif"}]"""
                else -> """[{"id":9,"tags":"sky clouds","author":"bo","file_url":"https://media.test/9.png","sample_url":"https://media.test/s9.jpg"}]"""
            }
        }
        // Each call asks for page 2 of "sky"; single fails the test unless exactly one post comes
        // back.
        val gel = repository.searchPosts(server.board("gel", BooruEngine.GELBOORU), "sky", 2).single()
        val dan = repository.searchPosts(server.board("dan", BooruEngine.DANBOORU), "sky", 2).single()
        val moe = repository.searchPosts(server.board("moe", BooruEngine.MOEBOORU), "sky", 2).single()

        val gelRequest = server.takeRequest().requestUrl!!
        // The GELBOORU family passes the page number unchanged as pid, so page 2 goes out as
        // pid=2.
        assertEquals(listOf("dapi", "post", "index", "1", "2"), listOf("page", "s", "q", "json", "pid").map { gelRequest.queryParameter(it) })
        // The other two families count pages from one, so the same page 2 is sent as page=3.
        assertEquals("3", server.takeRequest().requestUrl!!.queryParameter("page"))
        assertEquals("3", server.takeRequest().requestUrl!!.queryParameter("page"))
        // displayAuthor comes from the owner field (artist7 for post 7), and an mp4 file makes the
        // post a video.
        assertEquals(listOf(7L, "sky night", "artist7", true), listOf(gel.id, gel.tags, gel.displayAuthor, gel.isVideo))
        // The artist tag ann is appended to tag_string, but the general tag night, already
        // present, is not added twice; a gif counts as an animated image.
        assertEquals(listOf(8L, "sky night ann", "gif", "ann", true), listOf(dan.id, dan.tags, dan.fileExt, dan.displayAuthor, dan.isAnimatedImage))
        // bestImageUrl prefers sample_url over file_url.
        assertEquals(listOf(9L, "sky clouds", "bo", "https://media.test/s9.jpg"), listOf(moe.id, moe.tags, moe.displayAuthor, moe.bestImageUrl))
        // providerName is the display name, which board derives by uppercasing the id.
        assertEquals("MOE", moe.providerName)
    }

    @Test
    fun numericObjectsAreReadInOrderAndErrorAnswersFailOnlyTheirBoard() = runBlocking {
        val good = server.board("good", BooruEngine.GELBOORU)
        val broken = server.board("broken", BooruEngine.DANBOORU)
        server.answer { request ->
            if (request.path!!.startsWith("/index.php")) """{"1":${gelbooruPost(21)},"0":${gelbooruPost(20)}}"""
            else """{"success":false,"message":"Rate limit"}"""
        }
        // The object lists key "1" before "0", yet the posts come out as 20, 21: they are read in
        // numeric key order, not document order.
        assertEquals(listOf(20L, 21L), repository.searchPosts(good, "", 0).map { it.id })
        val failure = runCatching { repository.searchPosts(broken, "", 0) }.exceptionOrNull()
        // A success:false answer fails the search with the board's display name prefixed to the
        // server's message.
        assertEquals("BROKEN: Rate limit", failure?.message)
        // The failing board is listed first, and the combined search still returns the good
        // board's posts.
        assertEquals(listOf(20L, 21L), repository.searchAllProviders(listOf(broken, good), "", 0).map { it.id })
    }

    @Test
    fun requiredTagIsAddedOnceAndPlaceholderCredentialsAreLeftOut() = runBlocking {
        // Every answer is an empty page; only the requests are checked.
        server.answer { gelbooruPage() }
        // The placeholder credential strings are expected to count as absent.
        val safe = server.board("safe", BooruEngine.GELBOORU, requiredTags = "rating:safe", userId = "YOUR_USER_ID", apiKey = "YOUR_API_KEY")
        // Extra spaces collapse and the required tag is appended, giving "landscape sky
        // rating:safe".
        repository.searchPosts(safe, "  landscape   sky ", 0)
        // A query that already holds the required tag must not get it a second time.
        repository.searchPosts(safe, "rating:safe", 0)
        repository.searchPosts(server.board("keyed", BooruEngine.GELBOORU, userId = "42", apiKey = "secret"), "sky", 0)

        val first = server.takeRequest().requestUrl!!
        assertEquals("landscape sky rating:safe", first.queryParameter("tags"))
        assertNull(first.queryParameter("user_id"))
        assertNull(first.queryParameter("api_key"))
        assertEquals("rating:safe", server.takeRequest().requestUrl!!.queryParameter("tags"))
        val keyed = server.takeRequest().requestUrl!!
        // Real credentials go out as user_id and api_key.
        assertTrue(keyed.queryParameter("user_id") == "42" && keyed.queryParameter("api_key") == "secret")
    }
}
