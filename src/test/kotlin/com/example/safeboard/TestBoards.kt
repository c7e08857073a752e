package com.example.safeboard

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.safeboard.data.BooruEngine
import com.example.safeboard.data.BooruProvider
import com.example.safeboard.data.ProviderStatusState
import com.example.safeboard.viewmodel.BooruViewModel
import java.time.Duration
import kotlinx.coroutines.flow.update
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** Local HTTP answers for the tests: each request is answered by the given function. */
internal fun MockWebServer.answer(body: (RecordedRequest) -> String) {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) =
            MockResponse().setHeader("Content-Type", "application/json").setBody(body(request))
    }
}

internal fun MockWebServer.board(
    id: String,
    engine: BooruEngine,
    requiredTags: String = "",
    defaultTags: String = "landscape",
    userId: String? = null,
    apiKey: String? = null
) = BooruProvider(
    id = id,
    displayName = id.uppercase(),
    baseUrl = url("/").toString(),
    apiEndpoint = mapOf(BooruEngine.GELBOORU to "index.php", BooruEngine.DANBOORU to "posts.json", BooruEngine.MOEBOORU to "post.json")[engine]!!,
    engine = engine,
    defaultTags = defaultTags,
    requiredTags = requiredTags,
    userId = userId,
    apiKey = apiKey
)

/** A post as the Gelbooru family gives it. */
internal fun gelbooruPost(id: Long, tags: String = "landscape", ext: String = "jpg") =
    """{"id":"$id","tags":"$tags","owner":"artist$id","file_url":"https://media.test/$id.$ext","preview_url":"https://media.test/thumb_$id.jpg"}"""

internal fun gelbooruPage(vararg posts: String) =
    """{"@attributes":{"limit":40,"offset":0,"count":${posts.size}},"post":[${posts.joinToString(",")}]}"""

/** A Gelbooru-family board that filters [posts] (id to tags) by every tag it is asked for. */
internal fun MockWebServer.taggedBoard(posts: Map<Long, String>) {
    answer { request ->
        val wanted = request.requestUrl!!.queryParameter("tags").orEmpty().split(' ').filter { it.isNotBlank() }
        gelbooruPage(*posts.filter { (_, tags) ->
            val own = tags.split(' ')
            wanted.all { if (it.startsWith("-")) it.drop(1) !in own else it in own }
        }.map { (id, tags) -> gelbooruPost(id, tags) }.toTypedArray())
    }
}

/**
 * Runs the main looper, a frame at a time, until [done] holds; the view model's network work ends
 * on other threads.
 */
internal fun settle(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(5)
    }
}

internal val BooruViewModel.startSettled: Boolean
    get() = uiState.value.let { state -> !state.isLoading && state.providerStatuses.none { it.state == ProviderStatusState.CHECKING } }

/** A view model as the app makes it, once its first loads (against unreachable boards) are over. */
internal fun newViewModel(): BooruViewModel =
    BooruViewModel(ApplicationProvider.getApplicationContext<Application>()).also { vm -> settle { vm.startSettled } }

/**
 * Each Robolectric test has its own application, but the activity's view model factory keeps the
 * first one it was given, and with it that application's preferences. This rule, ordered before
 * the activity's, lets the factory start afresh.
 */
class FreshViewModelFactory : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }
                .set(null, null)
            base.evaluate()
        }
    }
}

/** The view model of the activity under test, once its first loads are over. */
internal fun AndroidComposeTestRule<*, MainActivity>.appViewModel(): BooruViewModel =
    ViewModelProvider(activity)[BooruViewModel::class.java].also { vm -> settle { vm.startSettled } }

/** The app's feed from the given boards, once it has loaded. */
internal fun AndroidComposeTestRule<*, MainActivity>.feedFrom(vararg boards: BooruProvider): BooruViewModel =
    appViewModel().also { vm ->
        vm.useBoards(*boards)
        vm.refresh()
        settle { vm.uiState.value.posts.isNotEmpty() }
    }

/** Opens the drawer from the top bar and chooses one of its sections. */
internal fun AndroidComposeTestRule<*, MainActivity>.openSection(title: String) {
    onNodeWithContentDescription("Menü").performClick()
    onNodeWithText(title).performClick()
}

/** Points the view model's boards at local servers, as if BooruConfig listed them. */
internal fun BooruViewModel.useBoards(vararg providers: BooruProvider) {
    _uiState.update {
        it.copy(providers = providers.toList(), enabledProviderIds = providers.map { p -> p.id }.toSet(), selectedProvider = providers[0])
    }
}
