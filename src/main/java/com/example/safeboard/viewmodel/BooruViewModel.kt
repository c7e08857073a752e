/*
 * Keeps the screen state for a feed drawn from several image providers at once, and builds a
 * personal "for you" list from the user's saved posts. Every state change goes through
 * `_uiState.update`. Most paths that touch saved posts, feed posts or extra candidates pass the
 * new state through withRecommendations, which rebuilds the interest profile, search queries,
 * ranked recommendations and a change signature in one pass. Feed loads, status checks,
 * recommendation searches and analytics calls run in viewModelScope. Saved posts (as Gson JSON)
 * and enabled provider ids (as a comma-separated string) live in one private SharedPreferences
 * file.
 */
package com.example.safeboard.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.safeboard.data.AnalyticsClient
import com.example.safeboard.data.BooruConfig
import com.example.safeboard.data.BooruPost
import com.example.safeboard.data.BooruProvider
import com.example.safeboard.data.BooruRepository
import com.example.safeboard.data.BooruStatus
import com.example.safeboard.data.ProviderStatusState
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.ln

class BooruViewModel @JvmOverloads constructor(
    application: Application,
    internal val repository: BooruRepository = BooruRepository()
) : AndroidViewModel(application) {
    /**
     * One Gson instance serves both loadSavedPosts and savePosts, so the stored JSON and its
     * reader always use the same settings.
     */
    private val gson = Gson()
    /**
     * Saved posts and enabled provider ids share this file under the two keys in the companion
     * object.
     */
    private val prefs = application.getSharedPreferences("safeboard_saved_posts", Context.MODE_PRIVATE)
    private val appContext = application.applicationContext

    /**
     * The enabled ids are read synchronously from prefs here, so the first refresh in init already
     * searches only the providers the user left on.
     */
    internal val _uiState = MutableStateFlow(
        BooruUiState(enabledProviderIds = loadEnabledProviderIds())
    )
    val uiState: StateFlow<BooruUiState> = _uiState.asStateFlow()
    // The running feed load and status check; a new one cancels the last, so no late result of
    // old settings lands.
    private var feedJob: Job? = null
    private var statusJob: Job? = null

    /**
     * Order matters: saved posts and recommendations are put into state first, because
     * refreshStatuses and refresh read `_uiState.value` when they are called.
     */
    init {
        _uiState.update { current ->
            withRecommendations(
                current.copy(
                    savedPosts = loadSavedPosts(),
                    analyticsBaseUrl = AnalyticsClient.getBaseUrl(appContext)
                )
            )
        }

        refreshStatuses()
        refresh()
        pingAnalytics()
    }

    /**
     * The stored value is read back rather than echoing the input, so the state shows whatever
     * AnalyticsClient actually kept.
     */
    fun updateAnalyticsBaseUrl(value: String) {
        AnalyticsClient.setBaseUrl(appContext, value)
        _uiState.update { it.copy(analyticsBaseUrl = AnalyticsClient.getBaseUrl(appContext)) }
    }

    /**
     * The loading flag is raised inside the IO coroutine. On failure the previous stats object is
     * kept and only its statusText and errorDetail are overwritten, so earlier numbers stay
     * visible next to the error.
     */
    fun pingAnalytics() {
        viewModelScope.launch(Dispatchers.IO) {
            _uiState.update { it.copy(isAnalyticsLoading = true) }
            runCatching {
                AnalyticsClient.ping(appContext)
            }.onSuccess { stats ->
                _uiState.update { it.copy(analyticsStats = stats, isAnalyticsLoading = false) }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isAnalyticsLoading = false,
                        analyticsStats = it.analyticsStats.copy(
                            statusText = "Fehler beim Senden",
                            errorDetail = error.localizedMessage ?: "Analytics nicht erreichbar"
                        )
                    )
                }
            }
        }
    }

    /**
     * Same flow as pingAnalytics but fetches stats instead of sending a ping, with its own failure
     * texts.
     */
    fun refreshAnalyticsStats() {
        viewModelScope.launch(Dispatchers.IO) {
            _uiState.update { it.copy(isAnalyticsLoading = true) }
            runCatching {
                AnalyticsClient.stats(appContext)
            }.onSuccess { stats ->
                _uiState.update { it.copy(analyticsStats = stats, isAnalyticsLoading = false) }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isAnalyticsLoading = false,
                        analyticsStats = it.analyticsStats.copy(
                            statusText = "Fehler beim Laden",
                            errorDetail = error.localizedMessage ?: "Stats nicht erreichbar"
                        )
                    )
                }
            }
        }
    }

    /**
     * Only stores the text; no search runs until refresh is called, and refresh uses whatever tags
     * are in state at that moment.
     */
    fun updateTags(value: String) {
        _uiState.update { it.copy(tags = value) }
    }

    /**
     * Excluded tags feed the profile, the candidate filter and the queries, so the whole
     * recommendation set is rebuilt here.
     */
    fun updateExcludedRecommendationTags(value: String) {
        _uiState.update { current ->
            withRecommendations(current.copy(excludedRecommendationTags = value))
        }
    }

    /**
     * Input and stored tags are normalised the same way (trimmed, lowercased, one leading "-"
     * removed), so " -Cat " and "cat" count as the same entry. Example: state "-cat dog" plus
     * "Cat" gives ["cat", "dog"], which already contains cat, so the stored text becomes "cat
     * dog".
     */
    fun addExcludedRecommendationTag(tag: String) {
        val cleanTag = tag
            .trim()
            .lowercase()
            .removePrefix("-")

        // A blank or lone "-" input changes nothing.
        if (cleanTag.isBlank()) return

        val currentTags = _uiState.value.excludedRecommendationTags
            .split(' ')
            .map { it.trim().lowercase().removePrefix("-") }
            .filter { it.isNotBlank() }
            .toMutableList()

        if (cleanTag !in currentTags) {
            currentTags += cleanTag
        }

        updateExcludedRecommendationTags(currentTags.joinToString(" "))
    }

    /**
     * Beyond dropping the tag, this also normalises and deduplicates the rest, so removing from
     * "Dog dog -x" leaves "dog x" if "x" was not the target.
     */
    fun removeExcludedRecommendationTag(tag: String) {
        val cleanTag = tag
            .trim()
            .lowercase()
            .removePrefix("-")

        val currentTags = _uiState.value.excludedRecommendationTags
            .split(' ')
            .map { it.trim().lowercase().removePrefix("-") }
            .filter { it.isNotBlank() && it != cleanTag }
            .distinct()

        updateExcludedRecommendationTags(currentTags.joinToString(" "))
    }

    /**
     * Runs extra provider searches built from the saved-tag profile to widen the candidate pool.
     * It returns early when no query can be formed, or when, without force, the queries match the
     * last ones and recommendations already exist.
     */
    fun refreshForYouFromSaved(force: Boolean = false) {
        val state = _uiState.value
        val excludedTags = toExcludedTagSet(state.excludedRecommendationTags)
        val profile = buildSavedInterestProfile(state.savedPosts, excludedTags)
        val queries = buildRecommendationSearchQueries(profile, excludedTags)
        if (queries.isEmpty()) return
        if (!force && queries == state.recommendationSearchQueries && state.recommendedPosts.isNotEmpty()) return

        viewModelScope.launch {
            // Providers are read inside the coroutine, while the queries come from the state
            // captured before launch.
            val activeProviders = _uiState.value.activeProviders
            if (activeProviders.isEmpty()) return@launch

            val discovered = mutableListOf<BooruPost>()
            // At most 6 of up to 10 queries are used. Pages alternate 0, 1, 0, 1… by index, so
            // neighbouring queries fetch different result pages. A failing query is skipped and
            // the rest still run.
            queries.take(6).forEachIndexed { index, query ->
                runCatching {
                    repository.searchAllProviders(
                        providers = activeProviders,
                        tags = query,
                        page = index % 2
                    )
                }.onSuccess { posts ->
                    discovered += posts
                }
            }

            // With nothing found the candidates stay as they were, but recommendations are still
            // recomputed so they match the current saved list.
            if (discovered.isEmpty()) {
                _uiState.update { current -> withRecommendations(current) }
                return@launch
            }

            // New results come first, so they survive the cap of 260 ahead of older candidates. A
            // post is dropped here only when every usable tag is excluded and it carries an
            // excluded tag. Example: with "gore" excluded, a post tagged only "gore" is removed,
            // while "cat gore" is kept here and later removed by buildRecommendations.
            _uiState.update { current ->
                val merged = (discovered + current.recommendationCandidatePosts)
                    .distinctBy { uniqueKey(it) }
                    .filterNot { post ->
                        recommendationTags(post, excludedTags).isEmpty() &&
                            containsAnyExcluded(post.tags.orEmpty(), excludedTags)
                    }
                    .take(MAX_RECOMMENDATION_CANDIDATES)

                withRecommendations(
                    current.copy(recommendationCandidatePosts = merged)
                )
            }
        }
    }

    /**
     * Turning off the last enabled provider would leave the set empty, so ifEmpty puts that
     * provider back and at least one always stays on. Feed, recommendation lists, selection, page
     * and error are cleared so no posts from the old provider set remain.
     */
    fun toggleProviderEnabled(provider: BooruProvider) {
        _uiState.update { state ->
            val current = state.enabledProviderIds
            val next = if (current.contains(provider.id)) {
                current - provider.id
            } else {
                current + provider.id
            }.ifEmpty { setOf(provider.id) }

            saveEnabledProviderIds(next)

            withRecommendations(
                state.copy(
                    enabledProviderIds = next,
                    posts = emptyList(),
                    recommendedPosts = emptyList(),
                    recommendationCandidatePosts = emptyList(),
                    selectedPost = null,
                    page = 0,
                    error = null
                )
            )
        }
        // These three run after the update so each reads the new enabled set.
        refreshStatuses()
        refresh()
        pingAnalytics()
    }

    /**
     * recommendedPosts is not cleared explicitly, but withRecommendations rebuilds it from the now
     * empty feed and candidate pools, so it ends empty as well.
     */
    fun enableAllProviders() {
        val all = _uiState.value.providers.map { it.id }.toSet()
        saveEnabledProviderIds(all)
        _uiState.update {
            withRecommendations(
                it.copy(
                    enabledProviderIds = all,
                    posts = emptyList(),
                    recommendationCandidatePosts = emptyList(),
                    selectedPost = null,
                    page = 0,
                    error = null
                )
            )
        }
        refreshStatuses()
        refresh()
        pingAnalytics()
    }

    /**
     * The tag field is reset to the provider's default tags before refresh reads the state. This
     * path does not call withRecommendations, so recommendedPosts keeps its old value until the
     * next rebuild.
     */
    fun selectProvider(provider: BooruProvider) {
        _uiState.update {
            it.copy(
                selectedProvider = provider,
                tags = provider.defaultTags,
                posts = emptyList(),
                recommendationCandidatePosts = emptyList(),
                selectedPost = null,
                page = 0,
                error = null
            )
        }
        refresh()
    }

    /**
     * Providers and tags are captured before launch, so the search uses the settings at call time.
     * Cancelling the previous feedJob stops an older load or loadMore from overwriting this
     * result.
     */
    fun refresh() {
        val state = _uiState.value

        feedJob?.cancel()
        feedJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    isLoadingMore = false,
                    page = 0,
                    error = null
                )
            }

            // Results are deduplicated by provider and id and capped at MAX_FEED_POSTS.
            // selectedPost is cleared because the list it came from is replaced.
            runCatching {
                repository.searchAllProviders(
                    providers = state.activeProviders,
                    tags = state.tags,
                    page = 0
                )
            }.onSuccess { posts ->
                _uiState.update { current ->
                    withRecommendations(
                        current.copy(
                            isLoading = false,
                            posts = posts.distinctBy { uniqueKey(it) }.take(MAX_FEED_POSTS),
                            selectedPost = null
                        )
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // The cancellation is rethrown above, so a load cancelled by a newer refresh never
                // writes an error message.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = error.localizedMessage
                            ?: "Die Beiträge konnten nicht geladen werden."
                    )
                }
            }
        }
    }

    /**
     * Skipped while any load runs or when there is no first page yet, so pages are fetched one
     * after another.
     */
    fun loadMore() {
        val state = _uiState.value
        if (state.isLoading || state.isLoadingMore || state.posts.isEmpty()) return

        // The new page is appended, deduplicated and capped at 260. Example: 250 posts plus 30 new
        // unique ones keeps 260. Once the cap is reached, further pages add nothing, though the
        // page counter still advances.
        feedJob = viewModelScope.launch {
            val nextPage = state.page + 1
            _uiState.update { it.copy(isLoadingMore = true) }

            runCatching {
                repository.searchAllProviders(
                    providers = state.activeProviders,
                    tags = state.tags,
                    page = nextPage
                )
            }.onSuccess { posts ->
                _uiState.update { current ->
                    withRecommendations(
                        current.copy(
                            isLoadingMore = false,
                            page = nextPage,
                            posts = (current.posts + posts).distinctBy { uniqueKey(it) }.take(MAX_FEED_POSTS)
                        )
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                _uiState.update {
                    it.copy(
                        isLoadingMore = false,
                        error = error.localizedMessage
                    )
                }
            }
        }
    }

    /**
     * Each active provider first shows a CHECKING placeholder, so the list appears at once and is
     * then replaced in one step by the repository result.
     */
    fun refreshStatuses() {
        val providers = _uiState.value.activeProviders

        _uiState.update {
            it.copy(
                providerStatuses = providers.map { provider ->
                    BooruStatus(provider.id, provider.displayName, ProviderStatusState.CHECKING, "Wird geprüft…")
                }
            )
        }

        statusJob?.cancel()
        statusJob = viewModelScope.launch {
            val statuses = repository.checkProviderStatuses(providers)

            _uiState.update {
                it.copy(providerStatuses = statuses)
            }
        }
    }

    /**
     * savedNow is set inside the update lambda, so the analytics call reports the direction the
     * toggle actually took. New saves are put first, which gives them the highest recency weight
     * in the profile.
     */
    fun toggleSaved(post: BooruPost) {
        var savedNow = false
        _uiState.update { current ->
            val key = uniqueKey(post)
            val exists = current.savedPosts.any { uniqueKey(it) == key }
            savedNow = !exists
            val updated = if (exists) {
                current.savedPosts.filterNot { uniqueKey(it) == key }
            } else {
                listOf(post) + current.savedPosts
            }
            // Writing prefs inside the update keeps the stored list equal to the list placed in
            // state.
            savePosts(updated)
            withRecommendations(current.copy(savedPosts = updated))
        }

        // The analytics call runs on IO, and any failure is dropped so saving never depends on it.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                AnalyticsClient.trackSavedPost(appContext, post, savedNow)
            }
        }

        // Forcing skips the "same queries" shortcut, because the saved set has just changed.
        refreshForYouFromSaved(force = true)
    }

    /**
     * Always reports false to analytics, whether or not the post was in the saved list.
     */
    fun removeSaved(post: BooruPost) {
        _uiState.update { current ->
            val updated = current.savedPosts.filterNot { uniqueKey(it) == uniqueKey(post) }
            savePosts(updated)
            withRecommendations(current.copy(savedPosts = updated))
        }

        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                AnalyticsClient.trackSavedPost(appContext, post, false)
            }
        }

        refreshForYouFromSaved(force = true)
    }

    /**
     * Opening a post that is saved switches to the SAVED tab; otherwise the tab stays as it is.
     */
    fun selectPost(post: BooruPost) {
        _uiState.update { current ->
            current.copy(
                selectedPost = post,
                activeTab = if (current.savedPosts.any { uniqueKey(it) == uniqueKey(post) }) {
                    FeedTab.SAVED
                } else {
                    current.activeTab
                }
            ).let { updated -> withRecommendations(updated) }
        }
    }

    /**
     * withRecommendations turns useRecommendedFeed off again when there are no recommendations,
     * even if enabled is true.
     */
    fun setRecommendedFeed(enabled: Boolean) {
        _uiState.update { current ->
            withRecommendations(
                current.copy(
                    useRecommendedFeed = enabled,
                    activeTab = if (enabled) FeedTab.FOR_YOU else FeedTab.NEW
                )
            )
        }
    }

    /**
     * The recommended feed flag follows the tab, but only when recommendations exist at that
     * moment.
     */
    fun setActiveTab(tab: FeedTab) {
        _uiState.update { current ->
            withRecommendations(
                current.copy(
                    activeTab = tab,
                    useRecommendedFeed = tab == FeedTab.FOR_YOU && current.recommendedPosts.isNotEmpty()
                )
            )
        }
    }

    fun closeDetails() {
        _uiState.update { it.copy(selectedPost = null) }
    }

    /**
     * A missing key, malformed JSON or a null parse result all give an empty list, so the app
     * starts with no saved posts instead of failing. The TypeToken keeps the List<BooruPost>
     * element type for Gson.
     */
    private fun loadSavedPosts(): List<BooruPost> {
        val json = prefs.getString(KEY_SAVED_POSTS, null) ?: return emptyList()
        return runCatching {
            val type = object : TypeToken<List<BooruPost>>() {}.type
            gson.fromJson<List<BooruPost>>(json, type).orEmpty()
        }.getOrDefault(emptyList())
    }

    /**
     * Only the first 250 are written. Because new saves go to the front, the oldest ones drop out
     * of storage, while the list in memory is not capped until the next load.
     */
    private fun savePosts(posts: List<BooruPost>) {
        prefs.edit().putString(KEY_SAVED_POSTS, gson.toJson(posts.take(250))).apply()
    }

    /**
     * Combining provider id and post id keeps equal post ids from different providers apart. Every
     * dedup, saved check and signature uses this key.
     */
    private fun uniqueKey(post: BooruPost): String {
        return "${post.providerId}:${post.id}"
    }

    /**
     * Rebuilds all recommendation fields from the given state without side effects. The candidate
     * pool puts extra search results before feed posts, deduplicates them and caps the pool at
     * 260. useRecommendedFeed stays true only while there are recommendations and either the
     * FOR_YOU tab is active or the flag was already set.
     */
    internal fun withRecommendations(state: BooruUiState): BooruUiState {
        val excludedTags = toExcludedTagSet(state.excludedRecommendationTags)
        val profile = buildSavedInterestProfile(state.savedPosts, excludedTags)
        val queries = buildRecommendationSearchQueries(profile, excludedTags)
        val candidatePool = (state.recommendationCandidatePosts + state.posts)
            .distinctBy { uniqueKey(it) }
            .take(MAX_RECOMMENDATION_CANDIDATES)
        val recommendations = buildRecommendations(
            saved = state.savedPosts,
            candidates = candidatePool,
            profile = profile,
            excludedTags = excludedTags
        )
        val signature = buildRecommendationSignature(
            saved = state.savedPosts,
            candidates = candidatePool,
            recommendations = recommendations,
            profile = profile,
            queries = queries,
            excludedTags = excludedTags
        )
        // The version only increases when the recommendation inputs or results actually changed.
        val changedRecommendations = signature != state.recommendationSignature

        return state.copy(
            recommendedPosts = recommendations,
            savedTagInsights = profile.topTags,
            recommendationSearchQueries = queries,
            recommendationVersion = if (changedRecommendations) {
                state.recommendationVersion + 1
            } else {
                state.recommendationVersion
            },
            recommendationSignature = signature,
            useRecommendedFeed = (state.activeTab == FeedTab.FOR_YOU || state.useRecommendedFeed) && recommendations.isNotEmpty()
        )
    }

    /**
     * The signature is a plain string of all recommendation inputs and outputs. With
     * joinToString's limit, only the first 80 saved keys, 180 candidates and 120 results take
     * part, and the rest become a truncation marker.
     */
    private fun buildRecommendationSignature(
        saved: List<BooruPost>,
        candidates: List<BooruPost>,
        recommendations: List<BooruPost>,
        profile: SavedInterestProfile,
        queries: List<String>,
        excludedTags: Set<String>
    ): String {
        val savedKeys = saved.joinToString("|", limit = 80) { uniqueKey(it) }
        val topTagsKey = profile.topTags
            .take(30)
            .joinToString("|") { "${it.tag}:${it.count}:${"".format(it.weight)}" }
        val candidateKeys = candidates.take(180).joinToString("|", limit = 180) { uniqueKey(it) }
        val recommendationKeys = recommendations.take(120).joinToString("|", limit = 120) { uniqueKey(it) }
        val queryKey = queries.joinToString("|")
        val excludedKey = excludedTags.sorted().joinToString("|")
        return "saved=$savedKeys;tags=$topTagsKey;excluded=$excludedKey;queries=$queryKey;candidates=$candidateKeys;result=$recommendationKeys"
    }

    /**
     * Weights each tag, author, provider and rating from the saved posts, boosts tags by how often
     * they recur, and keeps the strongest tags.
     */
    private fun buildSavedInterestProfile(
        saved: List<BooruPost>,
        excludedTags: Set<String>
    ): SavedInterestProfile {
        if (saved.isEmpty()) {
            return SavedInterestProfile(
                tagWeights = emptyMap(),
                tagCounts = emptyMap(),
                topTags = emptyList(),
                authorWeights = emptyMap(),
                providerWeights = emptyMap(),
                ratingWeights = emptyMap(),
                prefersVideos = false,
                prefersAnimated = false
            )
        }

        val tagWeights = mutableMapOf<String, Double>()
        val tagCounts = mutableMapOf<String, Int>()
        val authorWeights = mutableMapOf<String, Double>()
        val providerWeights = mutableMapOf<String, Double>()
        val ratingWeights = mutableMapOf<String, Double>()
        var videoPosts = 0
        var animatedPosts = 0

        // Recency example with 4 saved posts: index 0 gets 1 + 4/4·0.2 = 1.2 and index 3 gets 1 +
        // 1/4·0.2 = 1.05. An author counts 1.25 times this weight, a provider 0.3 and a rating
        // 0.2.
        saved.forEachIndexed { index, post ->
            // Posts nearer the start of the saved list weigh slightly more.
            val recencyWeight = 1.0 + (((saved.size - index).coerceAtLeast(0).toDouble() / saved.size.toDouble()) * 0.2)
            val tags = recommendationTags(post, excludedTags)

            tags.forEach { tag ->
                tagCounts[tag] = (tagCounts[tag] ?: 0) + 1
                tagWeights[tag] = (tagWeights[tag] ?: 0.0) + recencyWeight
            }

            normalizedKey(post.displayAuthor)?.let { author ->
                authorWeights[author] = (authorWeights[author] ?: 0.0) + (1.25 * recencyWeight)
            }
            normalizedKey(post.providerId)?.let { provider ->
                providerWeights[provider] = (providerWeights[provider] ?: 0.0) + (0.3 * recencyWeight)
            }
            normalizedKey(post.rating)?.let { rating ->
                ratingWeights[rating] = (ratingWeights[rating] ?: 0.0) + (0.2 * recencyWeight)
            }

            if (post.isVideo) videoPosts += 1
            if (post.isAnimatedImage) animatedPosts += 1
        }

        // Larger saved lists ask for a tag to recur more often: 1 to 4 posts need 1 occurrence, 5
        // to 11 need 2, and 12 or more need 3.
        val minUsefulTagCount = when {
            saved.size >= 12 -> 3
            saved.size >= 5 -> 2
            else -> 1
        }

        // Example with 5 saved posts, a tag in 3 of them with a summed weight of 3.3: the boost is
        // 1 + ln 4·1.85 ≈ 3.565, the ratio is 0.6, and the weight becomes 3.3·3.565·1.6 ≈ 18.8.
        // The ratio cap of 0.65 keeps tags found on nearly every post from growing further.
        val normalizedTagWeights = tagWeights
            .mapValues { (tag, weight) ->
                val count = tagCounts[tag] ?: 0
                val frequencyBoost = 1.0 + ln(count.toDouble() + 1.0) * 1.85
                val frequencyRatio = (count.toDouble() / saved.size.toDouble()).coerceAtMost(0.65)
                weight * frequencyBoost * (1.0 + frequencyRatio)
            }
            .filter { (tag, weight) ->
                val count = tagCounts[tag] ?: 0
                // The weight bar lets a single-occurrence tag through anyway. Example: with 12
                // saved posts, a tag from the newest one scores about 1.2·2.28·1.08 ≈ 2.97, which
                // is at least 2.5.
                count >= minUsefulTagCount || weight >= 2.5
            }
            .toList()
            .sortedByDescending { it.second }
            .take(60)
            .toMap()

        // The entries keep their descending-weight order after toMap, so these are the 20
        // strongest tags. tagCounts, by contrast, holds every counted tag, not just the kept ones.
        val topTags = normalizedTagWeights.entries
            .take(20)
            .map { (tag, weight) ->
                SavedTagInsight(
                    tag = tag,
                    count = tagCounts[tag] ?: 0,
                    weight = weight
                )
            }

        // Video counts when at least half the saved posts are videos, and animated when at least a
        // third are animated. Example: 2 of 6 animated gives 2 ≥ 2.0, so prefersAnimated is true.
        return SavedInterestProfile(
            tagWeights = normalizedTagWeights,
            tagCounts = tagCounts,
            topTags = topTags,
            authorWeights = authorWeights,
            providerWeights = providerWeights,
            ratingWeights = ratingWeights,
            prefersVideos = videoPosts >= saved.size / 2.0,
            prefersAnimated = animatedPosts >= saved.size / 3.0
        )
    }

    /**
     * Leaves out posts already saved, posts with any excluded tag and posts scoring 0. The rest
     * are ranked by score, then by post id descending, and the top 120 are kept.
     */
    private fun buildRecommendations(
        saved: List<BooruPost>,
        candidates: List<BooruPost>,
        profile: SavedInterestProfile,
        excludedTags: Set<String>
    ): List<BooruPost> {
        if (saved.isEmpty() || candidates.isEmpty() || profile.tagWeights.isEmpty()) return emptyList()

        val savedKeys = saved.map { uniqueKey(it) }.toSet()

        return candidates
            .asSequence()
            .filterNot { savedKeys.contains(uniqueKey(it)) }
            .filterNot { post -> containsAnyExcluded(post.tags.orEmpty(), excludedTags) }
            .map { post -> post to recommendationScore(post, profile, excludedTags) }
            .filter { (_, score) -> score > 0.0 }
            .sortedWith(
                compareByDescending<Pair<BooruPost, Double>> { (_, score) -> score }
                    .thenByDescending { (post, _) -> post.id }
            )
            .map { (post, _) -> post }
            .take(120)
            .toList()
    }

    /**
     * Example: 10 usable tags, 3 of which match weights 10, 5 and 2, sum to 17. Coverage gives 1 +
     * 3·0.16 = 1.48, so 25.16, and dividing by 1 + 10·0.055 = 1.55 gives about 16.2 before any
     * author, provider, rating or media bonus.
     */
    private fun recommendationScore(
        post: BooruPost,
        profile: SavedInterestProfile,
        excludedTags: Set<String>
    ): Double {
        val tags = recommendationTags(post, excludedTags)

        var tagScore = 0.0
        var matchedTags = 0
        tags.forEach { tag ->
            val weight = profile.tagWeights[tag] ?: 0.0
            if (weight > 0.0) {
                tagScore += weight
                matchedTags += 1
            }
        }

        // Without at least one matching profile tag a post scores 0 and is never recommended, even
        // if its author or provider matches.
        if (matchedTags == 0) return 0.0

        // The coverage boost stops growing after 8 matched tags, so its maximum factor is 2.28.
        val coverageBoost = 1.0 + (matchedTags.coerceAtMost(8) * 0.16)
        var score = tagScore * coverageBoost

        normalizedKey(post.displayAuthor)?.let { author ->
            score += profile.authorWeights[author] ?: 0.0
        }

        normalizedKey(post.providerId)?.let { provider ->
            score += profile.providerWeights[provider] ?: 0.0
        }

        normalizedKey(post.rating)?.let { rating ->
            score += profile.ratingWeights[rating] ?: 0.0
        }

        if (profile.prefersVideos && post.isVideo) score += 0.65
        if (profile.prefersAnimated && post.isAnimatedImage) score += 0.4

        // Posts with many tags are damped so that broad tagging alone does not dominate.
        val sparsePenalty = 1.0 + (tags.size.coerceAtLeast(1) * 0.055)
        return score / sparsePenalty
    }

    /**
     * Builds up to 4 single-tag queries, up to 4 queries from neighbouring tag pairs, one
     * three-tag query, and optional video or animated variants. Each query also gets the optional
     * rating tag and up to 12 negated excluded tags. Example: top tags [a, b, c] with "x" excluded
     * gives "a -x", "b -x", "c -x", "a b -x", "b c -x", "a b c -x".
     */
    private fun buildRecommendationSearchQueries(
        profile: SavedInterestProfile,
        excludedTags: Set<String>
    ): List<String> {
        val topTags = profile.topTags
            .map { it.tag }
            .filterNot { excludedTags.contains(it) }
            .take(12)

        if (topTags.isEmpty()) return emptyList()

        val excludedQuery = excludedTags
            .filter { it.isNotBlank() }
            .take(12)
            .joinToString(" ") { "-$it" }

        val preferredRating = profile.ratingWeights.entries
            .maxByOrNull { it.value }
            ?.key
            ?.takeIf { rating -> rating in setOf("", "", "", "", "", "", "", "") }
            ?.let { if (it.length == 1) "rating:$it" else "rating:$it" }

        val queries = mutableListOf<String>()
        topTags.take(4).forEach { tag ->
            queries += queryOf(preferredRating, excludedQuery, listOf(tag))
        }

        topTags.windowed(size = 2, step = 1, partialWindows = false).take(4).forEach { window ->
            queries += queryOf(preferredRating, excludedQuery, window)
        }

        if (topTags.size >= 3) {
            queries += queryOf(preferredRating, excludedQuery, topTags.take(3))
        }

        if (profile.prefersVideos) {
            queries += queryOf(preferredRating, excludedQuery, topTags.take(2) + "video")
        }

        if (profile.prefersAnimated) {
            queries += queryOf(preferredRating, excludedQuery, topTags.take(2) + "animated")
        }

        // Whitespace is collapsed before distinct, so queries that differ only in spacing count as
        // one. At most 10 are kept.
        return queries
            .map { query -> query.replace(Regex("\\s+"), " ").trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .take(10)
    }

    /**
     * Tags come first, then the rating, then the exclusions. Blank parts are dropped, so a missing
     * rating or an empty exclusion list leaves no stray spaces.
     */
    private fun queryOf(ratingTag: String?, excludedQuery: String, tags: List<String>): String {
        return (tags + listOfNotNull(ratingTag, excludedQuery))
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .trim()
    }

    /**
     * Reduces a post's tag string to the tags used for matching. It drops tags shorter than 3
     * characters, tags with meta prefixes, the listed generic tags and excluded tags. Only the
     * first 120 are kept, as a set.
     */
    private fun recommendationTags(post: BooruPost, excludedTags: Set<String>): Set<String> {
        val ignoredPrefixes = listOf("rating:", "score:", "sort:", "user:", "source:")
        val ignored = setOf(
            "tagme",
            "commentary",
            "translated",
            "highres",
            "absurdres",
            "resolution_mismatch",
            "jpeg_artifacts",
            "",
            "md5_mismatch",
            "sample",
            "animated",
            "video",
            "",
            ""
        )

        return post.tags.orEmpty()
            .split(' ')
            .map { it.trim().lowercase() }
            .filter { it.length >= 3 }
            .filter { tag -> ignoredPrefixes.none { tag.startsWith(it) } }
            .filter { it !in ignored }
            .filter { it !in excludedTags }
            .take(120)
            .toSet()
    }

    /**
     * tagWeights holds at most 60 entries ordered from highest weight; topTags holds the first 20
     * of them with their counts.
     */
    private data class SavedInterestProfile(
        val tagWeights: Map<String, Double>,
        val tagCounts: Map<String, Int>,
        val topTags: List<SavedTagInsight>,
        val authorWeights: Map<String, Double>,
        val providerWeights: Map<String, Double>,
        val ratingWeights: Map<String, Double>,
        val prefersVideos: Boolean,
        val prefersAnimated: Boolean
    )

    /**
     * Tags need at least 2 characters here, so a one-character entry such as "-x" is ignored.
     */
    private fun toExcludedTagSet(value: String): Set<String> {
        return value
            .split(' ')
            .map { it.trim().lowercase().removePrefix("-") }
            .filter { it.length >= 2 }
            .toSet()
    }

    /**
     * Matching is by whole tag only, so an excluded "cat" does not hit "cat_ears". Post tags are
     * lowercased to match the lowercased excluded set.
     */
    private fun containsAnyExcluded(tags: String, excludedTags: Set<String>): Boolean {
        if (excludedTags.isEmpty()) return false
        val postTags = tags
            .split(' ')
            .map { it.trim().lowercase() }
            .toSet()
        return excludedTags.any { postTags.contains(it) }
    }

    /**
     * Null, blank and the literal "unbekannt" all give null, so such values add no weight and earn
     * no score bonus.
     */
    private fun normalizedKey(value: String?): String? {
        val clean = value?.trim()?.lowercase()
        return clean?.takeIf { it.isNotBlank() && it != "unbekannt" }
    }

    /**
     * Stored ids that no longer appear in BooruConfig are dropped. If none remain, or nothing was
     * stored, every provider is enabled.
     */
    private fun loadEnabledProviderIds(): Set<String> {
        val allIds = BooruConfig.providers.map { it.id }.toSet()
        val saved = prefs.getString(KEY_ENABLED_PROVIDERS, null) ?: return allIds
        return saved
            .split(',')
            .map { it.trim() }
            .filter { it in allIds }
            .toSet()
            .ifEmpty { allIds }
    }

    /**
     * Stored as one comma-joined string, which loadEnabledProviderIds splits on commas.
     */
    private fun saveEnabledProviderIds(ids: Set<String>) {
        prefs.edit().putString(KEY_ENABLED_PROVIDERS, ids.joinToString(",")).apply()
    }

    /**
     * Both caps are 260 posts. The key strings must stay the same for existing stored data to be
     * found.
     */
    private companion object {
        const val MAX_FEED_POSTS = 260
        const val MAX_RECOMMENDATION_CANDIDATES = 260
        const val KEY_SAVED_POSTS = "saved_posts_json"
        const val KEY_ENABLED_PROVIDERS = "enabled_providers_csv"
    }
}
