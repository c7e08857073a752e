/*
 * Fetches posts from booru-style image APIs through Retrofit, turns their differently shaped JSON
 * replies into BooruPost lists, and probes whether providers answer. searchPosts takes a cached
 * BooruApi for the provider id and builds the tag query. It then calls the endpoint that matches
 * the engine and hands the raw JsonElement to parseElement, which unwraps arrays, wrapper objects
 * and numerically keyed objects down to single post objects. Posts with no media candidates are
 * dropped. searchAllProviders and checkProviderStatuses query providers concurrently, and a
 * failing provider becomes an empty list or an OFFLINE status instead of failing the whole call.
 * Every HTTP call goes through a per-provider OkHttp client whose interceptor sets headers, logs
 * the request and a DNS lookup, and rethrows failures.
 */
package com.example.safeboard.data

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Instances keep one Gson and a cache of Retrofit services keyed by provider id; every other
 * member works per call.
 */
class BooruRepository {
    private val gson = Gson()
    /**
     * The first provider seen with a given id fixes the base URL and client for that id for the
     * life of this repository. A later provider with the same id but a different cleanBaseUrl
     * reuses the cached service.
     */
    private val apiCache = ConcurrentHashMap<String, BooruApi>()

    /**
     * Takes a zero-based page. Gelbooru receives it unchanged as pid, while Danbooru and Moebooru
     * receive page + 1, so page 0 becomes pid=0 or page=1. HTTP errors and error objects in the
     * reply propagate to the caller.
     */
    suspend fun searchPosts(provider: BooruProvider, tags: String, page: Int): List<BooruPost> {
        val api = apiFor(provider)
        val finalTags = buildTags(provider, tags)
        // The two fields pass different placeholder markers; a value containing either its marker
        // or YOUR_ is sent as null.
        val userId = credentialOrNull(provider.userId, "DEINE_")
        val apiKey = credentialOrNull(provider.apiKey, "DEIN_")

        Log.d(TAG, "[${provider.id}] search start engine=${provider.engine} page=$page tags='$finalTags' hasUserId=${userId != null} hasApiKey=${apiKey != null} base=${provider.cleanBaseUrl} media=${provider.cleanMediaBaseUrl}")

        // The when is exhaustive over the engine. The Moebooru branch never sends user id or API
        // key.
        val raw = when (provider.engine) {
            BooruEngine.GELBOORU -> api.getPosts(
                endpoint = provider.apiEndpoint,
                pid = page,
                tags = finalTags,
                userId = userId,
                apiKey = apiKey
            )
            BooruEngine.DANBOORU -> api.getPostsDanbooru(
                endpoint = provider.apiEndpoint,
                page = page + 1,
                tags = finalTags,
                userId = userId,
                apiKey = apiKey
            )
            BooruEngine.MOEBOORU -> api.getPostsMoebooru(
                endpoint = provider.apiEndpoint,
                page = page + 1,
                tags = finalTags
            )
        }
        // The preview is built from the serialized reply after credential values are masked and is
        // capped in length.
        Log.d(TAG, "[${provider.id}] raw response shape=${describeShape(raw)} preview=${safePreview(raw)}")
        // The media candidate lists checked below are read from what withProvider returns, not
        // from the freshly parsed post.
        val rawPosts = parsePosts(provider, raw).map { it.withProvider(provider) }
        // A post is kept if any one of the three candidate lists is non-empty; for example, a post
        // with only a thumbnail candidate stays.
        val posts = rawPosts.filter { it.mediaCandidates.isNotEmpty() || it.thumbnailCandidates.isNotEmpty() || it.imageCandidates.isNotEmpty() }
        Log.d(
            TAG,
            "[${provider.id}] parsed=${rawPosts.size} withMedia=${posts.size} videos=${posts.count { it.isVideo }} images=${posts.count { !it.isVideo }}"
        )
        // Logs only the first five kept posts.
        posts.take(5).forEachIndexed { index, post ->
            Log.d(
                TAG,
                "[${provider.id}] sample[$index${post.id}${post.fileExt} video=${post.isVideo} file=${post.fileUrl} sample=${post.sampleUrl} preview=${post.previewUrl} directory=${post.directory} image=${post.imageFileName} candidates=${post.mediaCandidates.take(3)} thumbs=${post.thumbnailCandidates.take(2)}"
            )
        }
        // The dropped set is every parsed post not in the kept list, compared by BooruPost
        // equality. Only the first eight are logged, and this affects nothing but the log.
        rawPosts.filterNot { it in posts }
            .take(8)
            .forEach { post ->
                Log.w(
                    TAG,
                    "[${provider.id}] dropped post=${post.id} because no media candidates. file=${post.fileUrl} sample=${post.sampleUrl} preview=${post.previewUrl} directory=${post.directory} image=${post.imageFileName} source=${post.sourcePage}"
                )
            }

        return posts
    }


    /**
     * Starts one async per provider inside the scope, and awaitAll returns statuses in the same
     * order as the input list. checkProviderStatus rethrows only cancellation, so one unreachable
     * provider does not cancel the others.
     */
    suspend fun checkProviderStatuses(providers: List<BooruProvider>): List<BooruStatus> = coroutineScope {
        providers.map { provider -> async { checkProviderStatus(provider) } }.awaitAll()
    }

    /**
     * Probes with a one-item request for the first page instead of going through buildTags. Any
     * HTTP, parsing or error-object failure becomes an OFFLINE status.
     */
    suspend fun checkProviderStatus(provider: BooruProvider): BooruStatus {
        val start = System.currentTimeMillis()
        return try {
            val api = apiFor(provider)
            val userId = credentialOrNull(provider.userId, "DEINE_")
            val apiKey = credentialOrNull(provider.apiKey, "DEIN_")
            // The default tags are used if set, otherwise the required tags; for example, blank
            // defaults with required "rating:safe" send "rating:safe".
            val tags = (provider.defaultTags.ifBlank { provider.requiredTags }).trim()
            val raw = when (provider.engine) {
                BooruEngine.GELBOORU -> api.getPosts(
                    endpoint = provider.apiEndpoint,
                    pid = 0,
                    limit = 1,
                    tags = tags,
                    userId = userId,
                    apiKey = apiKey
                )
                BooruEngine.DANBOORU -> api.getPostsDanbooru(
                    endpoint = provider.apiEndpoint,
                    page = 1,
                    limit = 1,
                    tags = tags,
                    userId = userId,
                    apiKey = apiKey
                )
                BooruEngine.MOEBOORU -> api.getPostsMoebooru(
                    endpoint = provider.apiEndpoint,
                    page = 1,
                    limit = 1,
                    tags = tags
                )
            }
            // An error object in a successful reply is a refusal, as the search treats it.
            if (raw.isJsonObject) raw.asJsonObject.errorReason()?.let { throw IllegalStateException(it) }
            // The start time is taken before apiFor, so the first probe of a provider also counts
            // building its Retrofit service.
            val elapsed = System.currentTimeMillis() - start
            Log.d(TAG, "[${provider.id}] status ONLINE took=$elapsed")
            // ONLINE only means the call succeeded and the reply was not an error object. Posts
            // are not parsed, so an empty result still counts as online.
            BooruStatus(provider.id, provider.displayName, ProviderStatusState.ONLINE, "Online", System.currentTimeMillis(), elapsed)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            val elapsed = System.currentTimeMillis() - start
            // An unknown host gets a fixed reason text. Other errors use the localized message or,
            // failing that, the exception class name.
            val reason = when (t) {
                is UnknownHostException -> "DNS nicht erreichbar"
                else -> t.localizedMessage ?: t.javaClass.simpleName
            }
            Log.e(TAG, "[${provider.id}] status OFFLINE took=${elapsed}ms reason=$reason", t)
            // The reason is cut to 90 characters for display.
            BooruStatus(provider.id, provider.displayName, ProviderStatusState.OFFLINE, reason.take(90), System.currentTimeMillis(), elapsed)
        }
    }

    /**
     * Passes the same page value to every provider.
     */
    suspend fun searchAllProviders(
        providers: List<BooruProvider>,
        tags: String,
        page: Int
    ): List<BooruPost> = coroutineScope {
        // Each provider is queried in parallel; results are interleaved round-robin
        // and exact booru duplicates are removed.
        val results = providers.map { provider ->
            async {
                // runCatching also catches CancellationException, so the first onFailure rethrows
                // it. Any other failure is logged and replaced by an empty list for that provider.
                runCatching { searchPosts(provider, tags, page) }
                    .onFailure { if (it is CancellationException) throw it }
                    .onFailure { Log.e(TAG, "[${provider.id}] provider failed: ${it.message}", it) }
                    .getOrDefault(emptyList())
            }
        }.awaitAll()

        // The results index matches the providers index because awaitAll keeps the order of the
        // deferreds.
        providers.forEachIndexed { index, provider ->
            Log.d(TAG, "[${provider.id}] provider result before merge=${results.getOrNull(index)?.size ?: 0}")
        }
        // Deduplication is keyed on provider id plus post id and keeps the first occurrence, which
        // is the earlier position in the round-robin order.
        val mixed = mergeRoundRobin(results).distinctBy { "${it.providerId}-${it.id}" }
        Log.d(TAG, "all providers merged=${mixed.size} byProvider=${mixed.groupingBy { it.providerId }.eachCount()}")
        mixed
    }

    /**
     * Takes element 0 from each list in provider order, then element 1, and so on. For example,
     * A=[a1,a2,a3] and B=[b1] give a1,b1,a2,a3. With no lists, maxSize is 0 and the result is
     * empty.
     */
    private fun mergeRoundRobin(results: List<List<BooruPost>>): List<BooruPost> {
        val merged = ArrayList<BooruPost>()
        val maxSize = results.maxOfOrNull { it.size } ?: 0
        for (index in 0 until maxSize) {
            for (providerPosts in results) {
                if (index < providerPosts.size) merged += providerPosts[index]
            }
        }
        return merged
    }

    /**
     * Retrofit rejects a base URL whose path does not end in '/'. Such a cleanBaseUrl throws here
     * and nothing is cached for that id, so the next call tries again.
     */
    private fun apiFor(provider: BooruProvider): BooruApi = apiCache.getOrPut(provider.id) {
        Retrofit.Builder()
            .baseUrl(provider.cleanBaseUrl)
            .client(provider.defaultClient())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(BooruApi::class.java)
    }

    // Placeholder credentials from the template configuration count as missing.
    private fun credentialOrNull(value: String?, placeholder: String): String? =
        value?.takeIf { it.isNotBlank() && !it.contains(placeholder, true) && !it.contains("YOUR_", true) }

    /**
     * Collapses runs of whitespace to single spaces and falls back to the provider defaults when
     * the input is blank. The required tags are appended unless they already appear as one exact
     * token. For example, "  cat   dog " with "rating:safe" gives "cat dog rating:safe", while
     * "cat rating:safe" stays unchanged. A required value containing a space is compared as a
     * whole and never matches a single token.
     */
    private fun buildTags(provider: BooruProvider, rawTags: String): String {
        val cleaned = rawTags
            .trim()
            .replace(Regex("\\s+"), " ")
        val base = cleaned.ifBlank { provider.defaultTags }
        val required = provider.requiredTags.trim()
        return if (required.isBlank() || base.split(" ").any { it == required }) {
            base
        } else {
            "$base $required".trim()
        }
    }

    /**
     * The list TypeToken is only used by the Gson fallback for arrays in which no element produced
     * a post.
     */
    private fun parsePosts(provider: BooruProvider, json: JsonElement): List<BooruPost> {
        val listType = object : TypeToken<List<BooruPost>>() {}.type
        return parseElement(provider, listType, json, "root")
    }

    /**
     * Recurses through wrapper objects, extending the label as a path for the logs, for example
     * root.posts. A null or JSON null gives an empty list.
     */
    private fun parseElement(
        provider: BooruProvider,
        listType: Type,
        json: JsonElement?,
        label: String
    ): List<BooruPost> {
        if (json == null || json.isJsonNull) {
            Log.w(TAG, "[${provider.id}] parse $label = null")
            return emptyList()
        }

        return when {
            // Non-object array elements and objects without an id are skipped. Only if that leaves
            // nothing does Gson bulk-deserialize the whole array.
            json.isJsonArray -> {
                val arr = json.asJsonArray
                arr.mapNotNull { if (it.isJsonObject) postFromJsonObject(provider, it.asJsonObject) else null }
                    .also { if (it.isNotEmpty()) Log.d(TAG, "[${provider.id}] parse $label array objects size=${it.size}") }
                    .ifEmpty { gson.fromJson<List<BooruPost>>(json, listType).also { fallback -> Log.d(TAG, "[${provider.id}] parse $label array fallback size=${fallback.size}") } }
            }
            json.isJsonObject -> {
                val obj = json.asJsonObject
                Log.d(TAG, "[${provider.id}] parse $label object keys=${obj.keySet().take(30)}")
                // An error object aborts parsing with an exception that carries the provider's
                // display name. searchAllProviders then logs it and uses an empty list for that
                // provider.
                obj.errorReason()?.let { throw IllegalStateException("${provider.displayName}: $it") }

                // "post" is checked before "posts", and either one unwraps a single level and
                // recurses, so {"posts":[...]} and {"post":{...}} both work.
                if (obj.has("post")) return parseElement(provider, listType, obj.get("post"), "$label.post")
                if (obj.has("posts")) return parseElement(provider, listType, obj.get("posts"), "$label.posts")

                // Treats objects keyed by integers as a list, ordered by numeric value, so keys
                // "10" and "2" give post 2 before post 10. Entries that have no id are dropped.
                val numericChildren = obj.entrySet()
                    .filter { (key, value) -> key.toIntOrNull() != null && value.isJsonObject }
                    .sortedBy { it.key.toIntOrNull() ?: 0 }
                    .mapNotNull { postFromJsonObject(provider, it.value.asJsonObject) }
                if (numericChildren.isNotEmpty()) {
                    Log.d(TAG, "[${provider.id}] parse $label numeric object posts=${numericChildren.size}")
                    return numericChildren
                }

                // Otherwise the object itself is parsed as one post. If it has no id, the result
                // is empty.
                listOfNotNull(postFromJsonObject(provider, obj)).also {
                    Log.d(TAG, "[${provider.id}] parse $label single object posts=${it.size}")
                }
            }
            else -> {
                Log.w(TAG, "[${provider.id}] parse $label unsupported json kind")
                emptyList()
            }
        }
    }

    /**
     * Returns null when no id can be read. The id goes through firstString, so both "123" and 123
     * parse, while a value such as 12.5 fails toLongOrNull and the object is skipped.
     */
    private fun postFromJsonObject(provider: BooruProvider, obj: JsonObject): BooruPost? {
        val id = obj.firstLong("id", "post_id") ?: run {
            Log.w(TAG, "[${provider.id}] skipped object without id. keys=${obj.keySet()}")
            return null
        }
        // Each field takes the first listed key that holds a non-blank value; for example, width
        // tries width, then image_width, then sample_width.
        val post = BooruPost(
            id = id,
            tags = obj.firstTags(provider),
            rating = obj.firstString("rating"),
            width = obj.firstInt("width", "image_width", "sample_width"),
            height = obj.firstInt("height", "image_height", "sample_height"),
            fileUrl = obj.firstString("file_url", "fileUrl", "file", "image_url"),
            previewUrl = obj.firstString("preview_url", "preview_file_url", "previewUrl", "thumbnail_url", "thumbnail"),
            sampleUrl = obj.firstString("sample_url", "sample_file_url", "large_file_url", "large_url", "jpeg_url", "sampleUrl"),
            fileExt = obj.firstString("file_ext", "extension", "ext"),
            sourcePage = obj.firstString("source"),
            directory = obj.firstString("directory"),
            imageFileName = obj.firstString("image"),
            authorName = obj.firstString(
                "owner",
                "author",
                "uploader",
                "uploader_name",
                "creator",
                "creator_name",
                "user_name",
                "username",
                "tag_string_artist"
            ),
            authorAvatarUrl = obj.firstString(
                "avatar_url",
                "avatar",
                "profile_image_url",
                "profile_image",
                "user_avatar",
                "icon_url"
            )
        )
        // This only warns. The post is still returned, and searchPosts decides later whether it
        // has media.
        if (post.fileUrl == null && post.sampleUrl == null && post.previewUrl == null && (post.directory == null || post.imageFileName == null)) {
            Log.w(TAG, "[${provider.id}] post $id has no raw media fields. keys=${obj.keySet()}")
        }
        return post
    }

    private fun JsonObject.errorReason(): String? {
        get("reason")?.asStringOrNull()?.let { return it }
        get("message")?.asStringOrNull()?.let { return it }
        val attributes = get("@attributes")?.takeIf { it.isJsonObject }?.asJsonObject
        attributes?.get("reason")?.asStringOrNull()?.let { return it }
        if (attributes?.get("status")?.asStringOrNull()?.equals("error", ignoreCase = true) == true) {
            return "API returned error status"
        }
        if (get("success")?.asStringOrNull()?.equals("false", ignoreCase = true) == true) {
            return "API returned success=false"
        }
        return null
    }

    /**
     * Gathers tokens from all the tag keys and drops tokens shorter than two characters and the
     * literal "null". It then removes duplicates case-insensitively, keeping the first spelling,
     * so "Cat cat a" gives "Cat". tag_list or cached_tags are used only when nothing was
     * collected.
     */
    private fun JsonObject.firstTags(provider: BooruProvider): String? {
        val keys = listOf(
            "tags",
            "tag_string",
            "tag_string_general",
            "tag_string_artist",
            "tag_string_character",
            "tag_string_copyright",
            "tag_string_meta"
        )
        val collected = keys.flatMap { key ->
            tagTokensFromElement(get(key))
        }.map { it.trim().trim(*charArrayOf()) }
            .filter { it.length >= 2 }
            .filterNot { it.equals("null", ignoreCase = true) }
            .distinctBy { it.lowercase() }

        if (collected.isNotEmpty()) {
            val tags = collected.joinToString(" ")
            Log.d(TAG, "[${provider.id}] parsed tags count=${collected.size} sample='${collected.take(8).joinToString(" ")}'")
            return tags
        }
        return firstString(
            "tag_list",
            "cached_tags"
        )
    }

    /**
     * Arrays are flattened. For objects, the name, tag, label and value keys are used if they give
     * any tokens; otherwise all values are read. Primitives are split on commas, newlines, tabs
     * and spaces, so "a,b c" gives [a, b, c].
     */
    private fun tagTokensFromElement(element: JsonElement?): List<String> {
        if (element == null || element.isJsonNull) return emptyList()
        return when {
            element.isJsonArray -> element.asJsonArray.flatMap { tagTokensFromElement(it) }
            element.isJsonObject -> {
                val obj = element.asJsonObject
                listOf("name", "tag", "label", "value")
                    .mapNotNull { key -> obj.get(key) }
                    .flatMap { tagTokensFromElement(it) }
                    .takeIf { it.isNotEmpty() }
                    ?: obj.entrySet().flatMap { (_, value) -> tagTokensFromElement(value) }
            }
            element.isJsonPrimitive -> runCatching { element.asString }.getOrNull().orEmpty()
                .replace(',', ' ')
                .replace('\n', ' ')
                .replace('\t', ' ')
                .split(' ')
                .map { it.trim() }
                .filter { it.isNotBlank() }
            else -> emptyList()
        }
    }

    /**
     * Array and object values are flattened to space-joined tokens. A missing key, a JSON null or
     * a blank value moves on to the next key.
     */
    private fun JsonObject.firstString(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key ->
            val value = get(key) ?: return@firstNotNullOfOrNull null
            if (value.isJsonNull) return@firstNotNullOfOrNull null
            val text = when {
                value.isJsonArray || value.isJsonObject -> tagTokensFromElement(value).joinToString(" ")
                else -> runCatching { value.asString }.getOrNull()?.trim().orEmpty()
            }
            text.takeIf { it.isNotBlank() }
        }

    /**
     * Non-numeric or out-of-range text gives null.
     */
    private fun JsonObject.firstLong(vararg keys: String): Long? =
        firstString(*keys)?.toLongOrNull()

    private fun JsonObject.firstInt(vararg keys: String): Int? =
        firstString(*keys)?.toIntOrNull()

    /**
     * Gson's asString throws for objects and for arrays that do not hold exactly one element;
     * runCatching turns that into null.
     */
    private fun JsonElement.asStringOrNull(): String? =
        runCatching { asString }.getOrNull()

    /**
     * Used only for logging, with object keys capped at 30.
     */
    private fun describeShape(element: JsonElement): String = when {
        element.isJsonArray -> "array(size=${element.asJsonArray.size()})"
        element.isJsonObject -> "object(keys=${element.asJsonObject.keySet().take(30)})"
        element.isJsonPrimitive -> "primitive"
        element.isJsonNull -> "null"
        else -> "unknown"
    }

    private fun safePreview(element: JsonElement, maxChars: Int = 900): String =
        element.toString()
            .redactCredentials()
            .replace(Regex(""), " ")
            .take(maxChars)

    /**
     * Masks values after api_key= and user_id= up to the next & or whitespace. It also masks
     * JSON-style "api_key":"…" and "user_id":"…" values up to the next quote. Matching ignores
     * case, and other keys are left unchanged.
     */
    private fun String.redactCredentials(): String = this
        .replace(Regex("""(api_key=)[^&\s]+""", RegexOption.IGNORE_CASE), "$1***")
        .replace(Regex("""(user_id=)[^&\s]+""", RegexOption.IGNORE_CASE), "$1***")
        .replace(Regex("""(api_key\":\")[^\"]+""", RegexOption.IGNORE_CASE), "$1***")
        .replace(Regex("""(user_id\":\")[^\"]+""", RegexOption.IGNORE_CASE), "$1***")

    /**
     * apiFor builds one client per provider id, so each cached service has its own connection
     * pool. The interceptor's header calls replace any same-named headers set on the outgoing
     * request.
     */
    private fun BooruProvider.defaultClient(): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(Interceptor { chain ->
            val req = chain.request()
            // Referer and Origin are both derived from the provider's media referer.
            val referer = cleanMediaReferer
            val requestWithHeaders = req.newBuilder()
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 14) SafeBoard/1.0")
                .header("Accept", "application/json,text/plain,*/*")
                .header("Referer", referer)
                .header("Origin", referer.trimEnd(*charArrayOf()))
                .build()
            val startedAt = System.currentTimeMillis()
            Log.d(
                TAG,
                "[$id] HTTP -> ${requestWithHeaders.method} ${requestWithHeaders.url.toString().redactCredentials()}"
            )
            // The host is resolved here only for the log. A lookup failure is recorded but does
            // not stop the request, which still does its own resolution in proceed.
            val host = requestWithHeaders.url.host
            val dnsResult = runCatching {
                InetAddress.getAllByName(host).joinToString { it.hostAddress ?: it.hostName }
            }
            Log.d(TAG, "[$id] DNS host=$host result=" + dnsResult.fold({ it }, { "FAILED: ${it.javaClass.simpleName}: ${it.message}" }))
            // Failures are logged and rethrown unchanged, so Retrofit's caller sees the original
            // exception. The DNS case is recognized either directly or as the immediate cause.
            try {
                chain.proceed(requestWithHeaders).also { response ->
                    val elapsed = System.currentTimeMillis() - startedAt
                    Log.d(TAG, "[$id] HTTP <- code=${response.code} message='${response.message}' took=${elapsed}ms contentType=${response.header("Content-Type")} contentLength=${response.header("Content-Length")}")
                }
            } catch (t: Throwable) {
                val isDns = t is UnknownHostException || t.cause is UnknownHostException
                if (isDns) {
                    Log.e(TAG, "[$id] DNS failed for host=$host. This happens before the API is reached. Check emulator/device internet, Private DNS, VPN/adblock/Pi-hole/firewall, or try opening https://$host/ in the emulator browser.", t)
                } else {
                    Log.e(TAG, "[$id] HTTP failed: ${t.message}", t)
                }
                throw t
            }
        })
        // Short timeouts so a slow provider fails quickly.
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(18, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .connectionPool(ConnectionPool(6, 5, TimeUnit.MINUTES))
        .build()

    /**
     * TAG is shared by every log line in this class.
     */
    private companion object {
        const val TAG = "SafeBoardDebug"
    }
}
