/*
 * Checks the recommendation rules directly on a BooruViewModel, with no activity. One test edits
 * the excluded-tag list. The other saves a post from a taggedBoard feed and inspects the ranking,
 * the tag insights and the searches sent for recommendations.
 */
package com.example.safeboard

import com.example.safeboard.data.BooruEngine
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the recommendations rest on, through the view model. */
@RunWith(RobolectricTestRunner::class)
class RecommendationsTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun excludedTagsAreCleanedKeptOnceAndRemovedOneAtATime() {
        val vm = newViewModel()
        // " -Dog " is trimmed, loses its minus and is lowercased to dog.
        vm.addExcludedRecommendationTag(" -Dog ")
        vm.addExcludedRecommendationTag("cat")
        // dog is already listed, so nothing is added; the list keeps insertion order,
        // space-separated.
        vm.addExcludedRecommendationTag("dog")
        assertEquals("dog cat", vm.uiState.value.excludedRecommendationTags)
        // Removal ignores case.
        vm.removeExcludedRecommendationTag("DOG")
        assertEquals("cat", vm.uiState.value.excludedRecommendationTags)
    }

    @Test
    fun savedTagsRankCandidatesAndTheirSearchesLeaveOutExcludedTags() {
        // Saved post 1 has sky and sea. Post 2 shares both, post 3 only sky, post 4 only sea but
        // carries dog, and post 5 none.
        server.taggedBoard(mapOf(1L to "sky sea", 2L to "sky sea", 3L to "sky", 4L to "sea dog", 5L to "tree"))
        val vm = newViewModel()
        vm.useBoards(server.board("gel", BooruEngine.GELBOORU, defaultTags = ""))
        vm.refresh()
        settle { vm.uiState.value.posts.size == 5 }
        vm.addExcludedRecommendationTag("dog")
        // Requests up to here are the feed's own; only later ones are recommendation searches.
        val before = server.requestCount
        vm.toggleSaved(vm.uiState.value.posts.first { it.id == 1L })
        settle { vm.uiState.value.recommendationCandidatePosts.isNotEmpty() }

        // Post 2, sharing two tags, ranks before post 3 with one; post 4 is gone because of dog.
        assertEquals(listOf(2L, 3L), vm.uiState.value.recommendedPosts.map { it.id })
        assertEquals(listOf("sea", "sky"), vm.uiState.value.savedTagInsights.map { it.tag }.sorted())
        val searched = List(server.requestCount) { server.takeRequest() }.drop(before)
            .map { it.requestUrl!!.queryParameter("tags")!! }
        // Every recommendation search ends with the exclusion " -dog" and holds no doubled space.
        assertTrue(searched.toString(), searched.isNotEmpty() && searched.all { it.endsWith(" -dog") && "  " !in it })
    }
}
