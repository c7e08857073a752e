/*
 * Drives MainActivity and its BooruViewModel against MockWebServer boards to check the main feed
 * end to end. Each test gets the activity's view model through appViewModel or feedFrom, which
 * wait with settle for loading to end. It then acts either on the screen or on the view model
 * directly. Persistence is checked by building a second view model with newViewModel on the same
 * application and reading what it loaded.
 */
package com.example.safeboard

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.safeboard.data.BooruEngine
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Feed, search, load more, details and saving, through the app's view model and screen. */
@RunWith(RobolectricTestRunner::class)
class FeedTest {
    /**
     * Runs first so the activity below gets a view model tied to this test's application and its
     * preferences.
     */
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun feedMergesTheBoardsInTurn() {
        // The GELBOORU board returns posts 1 to 3 and the MOEBOORU board posts 10 and 11, both
        // from the same server.
        server.answer { request ->
            if (request.path!!.startsWith("/index.php")) gelbooruPage(gelbooruPost(1), gelbooruPost(2), gelbooruPost(3))
            else """[{"id":10,"tags":"sky","file_url":"https://media.test/10.png"},{"id":11,"tags":"sky","file_url":"https://media.test/11.png"}]"""
        }
        val vm = rule.feedFrom(server.board("gel", BooruEngine.GELBOORU), server.board("moe", BooruEngine.MOEBOORU))
        // The boards take turns, one post each, and the longer list's remainder follows: 1, 10, 2,
        // 11, 3.
        assertEquals(listOf(1L, 10L, 2L, 11L, 3L), vm.uiState.value.posts.map { it.id })
        rule.onNodeWithContentDescription("Beitrag 10").assertIsDisplayed()
    }

    @Test
    fun searchSendsTheTagsWithTheBoardsRequiredTag() {
        server.answer { gelbooruPage(gelbooruPost(5, "city")) }
        // No feedFrom here, so the first request this server records is the search itself, which
        // takeRequest reads below.
        val vm = rule.appViewModel()
        vm.useBoards(server.board("safe", BooruEngine.GELBOORU, requiredTags = "rating:safe"))
        rule.onNodeWithText("Suche").performClick()
        // The double space in the input must be collapsed.
        rule.onNode(hasSetTextAction()).performTextInput("city  night")
        rule.onNodeWithContentDescription("Suchen").performClick()
        settle { vm.uiState.value.posts.isNotEmpty() }
        // Tags go out single-spaced with the board's required tag appended.
        assertEquals("city night rating:safe", server.takeRequest().requestUrl!!.queryParameter("tags"))
        rule.onNodeWithContentDescription("Beitrag 5").assertIsDisplayed()
    }

    @Test
    fun loadMoreAppendsTheNextPageWithoutDuplicates() {
        // Pages 0 and 1 overlap on post 3; any later page is empty.
        server.answer { request ->
            when (request.requestUrl!!.queryParameter("pid")) {
                "0" -> gelbooruPage(gelbooruPost(1), gelbooruPost(2), gelbooruPost(3))
                "1" -> gelbooruPage(gelbooruPost(3), gelbooruPost(4), gelbooruPost(5))
                else -> gelbooruPage()
            }
        }
        val vm = rule.feedFrom(server.board("gel", BooruEngine.GELBOORU))
        // Three posts all lie near the end of the list, so the screen asks for the next page.
        rule.onNodeWithContentDescription("Beitrag 1").assertIsDisplayed()
        // page reaching 1 shows the second page was asked for.
        settle { vm.uiState.value.page >= 1 && !vm.uiState.value.isLoadingMore }
        // Post 3 appears once although both pages carry it.
        assertEquals(listOf(1L, 2L, 3L, 4L, 5L), vm.uiState.value.posts.map { it.id })
    }

    @Test
    fun detailsOpenOnTapAndCloseAgain() {
        server.answer { gelbooruPage(gelbooruPost(3)) }
        val vm = rule.feedFrom(server.board("gel", BooruEngine.GELBOORU))
        rule.onNodeWithContentDescription("Beitrag 3").performClick()
        rule.onNodeWithContentDescription("Bild 3").assertIsDisplayed()
        assertEquals(3L, vm.uiState.value.selectedPost?.id)
        rule.onNodeWithText("Zurück").performClick()
        rule.onNodeWithContentDescription("Beitrag 3").assertIsDisplayed()
        assertEquals(null, vm.uiState.value.selectedPost)
    }

    @Test
    fun savedPostsSurviveANewViewModel() {
        server.answer { gelbooruPage(gelbooruPost(4, "sky")) }
        val vm = rule.feedFrom(server.board("gel", BooruEngine.GELBOORU))
        // Saves post 4 from its card in the feed.
        rule.onNodeWithContentDescription("Speichern").performClick()
        rule.onNodeWithText("Gespeichert").performClick()
        rule.onNodeWithContentDescription("Beitrag 4").assertIsDisplayed()
        // A second view model on the same application sees the saved post, so the saved list
        // outlives the first view model.
        val saved = newViewModel().uiState.value.savedPosts.single()
        // The saved copy keeps the post's id, its board's id and its tags.
        assertEquals(listOf(4L, "gel", "sky"), listOf(saved.id, saved.providerId, saved.tags))
    }

    @Test
    fun boardsSwitchedOffStayOffAfterARestart() {
        val vm = rule.appViewModel()
        // Without useBoards the view model holds the app's built-in boards, konachan among them.
        val konachan = vm.uiState.value.providers.first { it.id == "konachan" }
        vm.toggleProviderEnabled(konachan)
        // konachan is missing from the fresh view model's enabled boards, so the toggle was
        // stored.
        assertEquals(setOf("safebooru", "aibooru", "gelbooru", "rule34"), newViewModel().uiState.value.enabledProviderIds)
    }
}
