package com.example.safeboard.data

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Figures the app's own backend computes from the pings and saved-post events it recorded.
 */
data class AnalyticsStats(
    val statusText: String = "Nicht verbunden",
    val errorDetail: String? = null,
    val installs: Int = 0,
    val pings: Int = 0,
    val savedPosts: Int = 0
)

/**
 * HTTP+JSON client for the app's own backend. The backend URL is a user setting kept in
 * SharedPreferences; it is empty until the user enters one.
 */
object AnalyticsClient {
    private const val PREFS = "safeboard_analytics"
    private const val KEY_BASE_URL = "base_url"
    private const val KEY_INSTALL_ID = "install_id"
    private val gson = Gson()
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    fun getBaseUrl(context: Context): String =
        prefs(context).getString(KEY_BASE_URL, "").orEmpty()

    fun setBaseUrl(context: Context, value: String) {
        prefs(context).edit().putString(KEY_BASE_URL, value.trim()).apply()
    }

    /** Reports this install, its version and its enabled boards; answers the current stats. */
    fun ping(context: Context): AnalyticsStats {
        val (versionCode, versionName) = installedVersion(context)
        // The view model hands over only a context, so the enabled boards are read from the
        // preferences it keeps them in. Until they are first changed none are stored, and all
        // boards count, as in the view model.
        val boards = context.getSharedPreferences("safeboard_saved_posts", Context.MODE_PRIVATE)
            .getString("enabled_providers_csv", null)
            ?.split(',')
            ?: BooruConfig.providers.map { it.id }
        val body = JsonObject().apply {
            addProperty("installId", installId(context))
            addProperty("versionCode", versionCode)
            addProperty("versionName", versionName)
            add("providers", JsonArray().apply { boards.forEach { add(it) } })
        }
        return toStats(post(context, "api/ping", body), "Ping gesendet")
    }

    fun stats(context: Context): AnalyticsStats =
        toStats(get(context, "api/stats").use { readJson(it) }, "Statistik geladen")

    fun trackSavedPost(context: Context, post: BooruPost, saved: Boolean) {
        val body = JsonObject().apply {
            addProperty("installId", installId(context))
            addProperty("providerId", post.providerId)
            addProperty("postId", post.id)
            addProperty("saved", saved)
        }
        post(context, "api/saved", body)
    }

    internal fun installedVersion(context: Context): Pair<Long, String> {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return PackageInfoCompat.getLongVersionCode(info) to info.versionName.orEmpty()
    }

    /**
     * Opens a GET on the backend; fails with a German message when no URL is set or on HTTP errors.
     * Internal, since UpdateClient talks to the same backend.
     */
    internal fun get(context: Context, path: String): Response =
        execute(Request.Builder().url(endpoint(context, path)).get().build())

    private fun post(context: Context, path: String, body: JsonObject): JsonObject =
        execute(
            Request.Builder()
                .url(endpoint(context, path))
                .post(gson.toJson(body).toRequestBody(jsonType))
                .build()
        ).use { readJson(it) }

    private fun endpoint(context: Context, path: String): String {
        val base = getBaseUrl(context)
        check(base.isNotBlank()) { "Keine Backend-URL eingestellt" }
        return base.trimEnd('/') + "/" + path
    }

    private fun execute(request: Request): Response {
        val response = http.newCall(request).execute()
        if (!response.isSuccessful) {
            // The failed answer's body is never read, so it is closed here.
            response.close()
            throw IOException("Backend antwortet mit HTTP ${response.code}")
        }
        return response
    }

    // An empty answer counts as no figures rather than as an error.
    internal fun readJson(response: Response): JsonObject =
        response.body?.string().orEmpty().takeIf { it.isNotBlank() }
            ?.let { gson.fromJson(it, JsonObject::class.java) }
            ?: JsonObject()

    private fun toStats(json: JsonObject, statusText: String) = AnalyticsStats(
        statusText = statusText,
        installs = json.get("installs")?.asInt ?: 0,
        pings = json.get("pings")?.asInt ?: 0,
        savedPosts = json.get("savedPosts")?.asInt ?: 0
    )

    // A random id, kept for the install, lets the backend count installs without knowing the user.
    private fun installId(context: Context): String {
        val prefs = prefs(context)
        return prefs.getString(KEY_INSTALL_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_INSTALL_ID, it).apply()
        }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
