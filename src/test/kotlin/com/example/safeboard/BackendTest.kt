package com.example.safeboard

import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.safeboard.data.AnalyticsClient
import com.example.safeboard.data.AppUpdateInfo
import com.example.safeboard.data.BooruPost
import com.example.safeboard.data.UpdateClient
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Ads and Updates sections against a local backend, through the app's screen and clients. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    private val backend = MockWebServer()

    @After
    fun stop() = backend.shutdown()

    @Test
    fun aPingAfterTheUrlIsSetShowsTheBackendsFigures() {
        backend.answer { """{"installs":3,"pings":7,"savedPosts":2}""" }
        val vm = rule.appViewModel()
        assertEquals("Keine Backend-URL eingestellt", vm.uiState.value.analyticsStats.errorDetail)
        rule.openSection("Ads")
        rule.onNode(hasSetTextAction()).performTextInput(backend.url("/").toString())
        rule.onNodeWithText("Ping senden").performClick()
        settle { vm.uiState.value.analyticsStats.pings == 7 }
        rule.onNodeWithText("Pings: 7").assertIsDisplayed()
        rule.onNodeWithText("Installationen: 3").assertIsDisplayed()
        val ping = backend.takeRequest()
        assertEquals("/api/ping", ping.path)
        val body = JsonParser.parseString(ping.body.readUtf8()).asJsonObject
        assertEquals(listOf("1", "1.0", 5), listOf(body["versionCode"].asString, body["versionName"].asString, body["providers"].asJsonArray.size()))
    }

    @Test
    fun aSavedPostIsReported() {
        backend.answer { "{}" }
        val vm = rule.appViewModel()
        vm.updateAnalyticsBaseUrl(backend.url("/").toString())
        vm.toggleSaved(BooruPost(id = 9, providerId = "gelbooru"))
        val request = backend.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/api/saved", request.path)
        val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        assertEquals(listOf("gelbooru", 9L, true), listOf(body["providerId"].asString, body["postId"].asLong, body["saved"].asBoolean))
    }

    @Test
    fun aNewerVersionIsDownloadedAndHandedToTheInstaller() {
        backend.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) =
                if (request.path == "/api/update/latest") MockResponse().setBody("""{"versionCode":2,"versionName":"1.1"}""")
                else MockResponse().setBody("APK-BYTES")
        }
        rule.appViewModel().updateAnalyticsBaseUrl(backend.url("/").toString())
        rule.openSection("Updates")
        rule.onNodeWithText("Nach Updates suchen").performClick()
        val available = "Update verfügbar: 1.1 #2 · App: 1.0 #1 · Backend hat eine neuere Version"
        settle { rule.onAllNodesWithText(available).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(available).assertIsDisplayed()
        rule.onNodeWithText("Update installieren").performClick()
        settle { shadowOf(rule.activity).peekNextStartedActivity() != null }

        val installer = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.action)
        assertEquals("content://com.example.safeboard.fileprovider/updates/safeboard-update.apk", installer.data.toString())
        assertEquals("APK-BYTES", File(rule.activity.cacheDir, "updates/safeboard-update.apk").readText())
        rule.onNodeWithText("Installer wird geöffnet…").assertIsDisplayed()
    }

    @Test
    fun checksWithoutUrlWithoutAnswerAndForTheSameVersion() {
        val context = rule.activity
        val status = mutableStateOf("")
        val info = mutableStateOf<AppUpdateInfo?>(null)
        val message = mutableStateOf<String?>(null)
        runCatching { UpdateClient.check(context) }.onFailure { showUpdateError(it, status) }
        assertEquals("Update fehlgeschlagen: Keine Backend-URL eingestellt", status.value)

        val closed = MockWebServer().apply { start() }
        AnalyticsClient.setBaseUrl(context, closed.url("/").toString())
        closed.shutdown()
        applyUpdateInfo(UpdateClient.check(context), true, status, info, message)
        assertEquals("Update: keine Antwort vom Server", status.value)

        backend.answer { """{"versionCode":1,"versionName":"1.0"}""" }
        AnalyticsClient.setBaseUrl(context, backend.url("/").toString())
        applyUpdateInfo(UpdateClient.check(context), false, status, info, message)
        assertEquals("Kein Update · App: 1.0 #1 · Backend: 1.0 #1 · App ist aktuell", status.value)
        assertNull(message.value)
        applyUpdateInfo(UpdateClient.check(context), true, status, info, message)
        assertEquals("Kein Update verfügbar.", message.value)
        assertNull(info.value)
    }
}
