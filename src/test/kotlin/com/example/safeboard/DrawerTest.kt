/*
 * Runs the whole activity under Robolectric against local boards and checks the drawer's sections
 * and the recommendation tab by clicking the screen. FreshViewModelFactory runs before the
 * activity rule, so the activity's view model belongs to this test's application. feedFrom and
 * appViewModel then point that view model at MockWebServer boards and wait with settle until
 * loading ends. savedSkyCat builds the start shared by three tests: a four-post feed with post 1
 * saved and its recommendation candidates fetched.
 */
package com.example.safeboard

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.safeboard.data.BooruEngine
import com.example.safeboard.data.ProviderStatusState
import com.example.safeboard.viewmodel.BooruViewModel
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The drawer's Boorus, Filter and Posts sections and the Für dich feed, through the app's screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class DrawerTest {
    /**
     * Order 0 makes this reset run before the activity rule launches the activity.
     */
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    /** Feed of four posts; post 1 is saved through its card. */
    private fun savedSkyCat(): BooruViewModel {
        // Posts 2 and 4 share the tag sky with post 1; post 3 shares none.
        server.taggedBoard(mapOf(1L to "sky cat", 2L to "sky dog", 3L to "tree", 4L to "sky bird"))
        // defaultTags is emptied so the opening search carries no tag and taggedBoard returns all
        // four posts; with the default landscape it would return none.
        val vm = rule.feedFrom(server.board("gel", BooruEngine.GELBOORU, defaultTags = ""))
        // Selects post 1 first, so the single Speichern node found next acts on it.
        vm.selectPost(vm.uiState.value.posts.first { it.id == 1L })
        rule.onNodeWithContentDescription("Speichern").performClick()
        rule.onNodeWithText("Zurück").performClick()
        // Saving starts searches for the saved post's tags; waiting here means their results are
        // in before a test reads recommendations.
        settle { vm.uiState.value.recommendationCandidatePosts.isNotEmpty() }
        return vm
    }

    @Test
    fun switchingABoardOffDropsItsPosts() {
        // One page each, so that a later page asked for near the end of the list adds nothing.
        val other = MockWebServer().apply {
            // Page 1 is this MOEBOORU board's first page, since that family counts from one. It
            // yields one post, and every later page is empty.
            answer { if (it.path!!.contains("page=1")) """[{"id":10,"tags":"sky","file_url":"https://media.test/10.png"}]""" else "[]" }
        }
        // Likewise the GELBOORU board has a post only at pid=0.
        server.answer { if (it.path!!.contains("pid=0")) gelbooruPage(gelbooruPost(1)) else gelbooruPage() }
        val vm = rule.feedFrom(server.board("gel", BooruEngine.GELBOORU), other.board("moe", BooruEngine.MOEBOORU))
        // Waits for the load-more request that the short list triggers before the drawer is
        // touched.
        settle { !vm.uiState.value.isLoadingMore }
        rule.openSection("Boorus")
        // The MOE entry's switch, found as the toggleable node carrying that text.
        rule.onNode(hasText("MOE") and isToggleable()).performClick()
        // Switching a board off reloads the feed; the assertions wait until that load ends.
        settle { !vm.uiState.value.isLoading }
        assertEquals(listOf("gel"), vm.uiState.value.posts.map { it.providerId })
        assertEquals(setOf("gel"), vm.uiState.value.enabledProviderIds)
        // This second server is outside the @After teardown.
        other.shutdown()
    }

    @Test
    fun statusIsOnlineWithLatencyOrOfflineWithItsReason() {
        server.answer { gelbooruPage() }
        // The board takes this server's address while it runs; after shutdown nothing listens
        // there, so checks of that board fail to connect.
        val closed = MockWebServer().apply { start() }
        val dead = closed.board("dead", BooruEngine.DANBOORU)
        closed.shutdown()
        val vm = rule.appViewModel()
        vm.useBoards(server.board("live", BooruEngine.GELBOORU), dead)
        rule.openSection("Boorus")
        // Starts a fresh status check of every listed board.
        rule.onNodeWithText("Erneut prüfen").performClick()
        settle { vm.startSettled }
        // Statuses come in the order given to useBoards: live first, then dead.
        val (live, off) = vm.uiState.value.providerStatuses
        assertTrue(live.state == ProviderStatusState.ONLINE && live.latencyMs != null)
        assertEquals(ProviderStatusState.OFFLINE, off.state)
        // The connection error text is also passed as the assertion's message.
        assertTrue(off.message, off.message.startsWith("Failed to connect to localhost"))
        rule.onNodeWithText("Antwortzeit: ${live.latencyMs} ms").assertIsDisplayed()
        rule.onNodeWithText(off.message).assertIsDisplayed()
    }

    @Test
    fun savingAPostFillsForYouWithMatchingUnsavedPosts() {
        val vm = savedSkyCat()
        rule.onNodeWithText("Für dich").performClick()
        // Posts 2 and 4 share sky with saved post 1. Post 3 shares no tag, and post 1 itself,
        // being saved, is left out.
        assertEquals(setOf(2L, 4L), vm.uiState.value.recommendedPosts.map { it.id }.toSet())
        rule.onNodeWithContentDescription("Beitrag 4").assertIsDisplayed()
        assertTrue(server.requestCount > 1) // the saved post's tags were searched for more
    }

    @Test
    fun anExcludedTagRemovesItsPostsFromForYou() {
        val vm = savedSkyCat()
        rule.openSection("Filter")
        // The Filter section's only text field takes the tag, and post 2, tagged dog, drops out at
        // once.
        rule.onNode(hasSetTextAction()).performTextInput("dog")
        assertEquals(listOf(4L), vm.uiState.value.recommendedPosts.map { it.id })
        // Removing the dog chip brings post 2 back.
        rule.onNodeWithContentDescription("dog entfernen").performClick()
        assertEquals(setOf(2L, 4L), vm.uiState.value.recommendedPosts.map { it.id }.toSet())
    }

    @Test
    fun aPostChosenInTheDrawerOpensAndBackClosesTheDrawer() {
        val vm = savedSkyCat()
        rule.openSection("Posts")
        rule.onNodeWithText("GEL · #1").performClick()
        rule.onNodeWithContentDescription("Bild 1").assertIsDisplayed()
        // Choosing a post closes the drawer, so its heading is no longer shown.
        rule.onNodeWithText("Gespeichert & Für dich").assertIsNotDisplayed()
        rule.openSection("Posts")
        // Back goes to the activity's dispatcher as a system back would.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // This back press closes the drawer while the details stay open.
        rule.onNodeWithText("Gespeichert & Für dich").assertIsNotDisplayed()
        assertEquals(1L, vm.uiState.value.selectedPost?.id)
    }
}
