/*
 * Immutable screen state for browsing posts from several providers: search tags, enabled and
 * selected providers, fetched, recommended and saved posts, per-provider status, paging and
 * loading flags, and analytics figures.
 */
package com.example.safeboard.viewmodel

import com.example.safeboard.data.AnalyticsStats
import com.example.safeboard.data.BooruConfig
import com.example.safeboard.data.BooruPost
import com.example.safeboard.data.BooruProvider
import com.example.safeboard.data.BooruStatus

/**
 * The providerStatuses default is built from whatever providers list is passed in, giving one
 * status per provider, but copy() keeps the existing statuses when providers changes.
 * enabledProviderIds starts with every configured provider id. If providers itself is empty,
 * activeProviders returns an empty list, since take(1) has nothing to return.
 */
data class BooruUiState(
    val tags: String = "",
    val providers: List<BooruProvider> = BooruConfig.providers,
    val enabledProviderIds: Set<String> = BooruConfig.providers.map { it.id }.toSet(),
    val selectedProvider: BooruProvider = BooruConfig.defaultProvider,
    val allSourcesEnabled: Boolean = true,
    val posts: List<BooruPost> = emptyList(),
    val recommendedPosts: List<BooruPost> = emptyList(),
    val recommendationCandidatePosts: List<BooruPost> = emptyList(),
    val savedTagInsights: List<SavedTagInsight> = emptyList(),
    val recommendationSearchQueries: List<String> = emptyList(),
    val excludedRecommendationTags: String = "",
    val recommendationVersion: Int = 0,
    val recommendationSignature: String = "",
    val useRecommendedFeed: Boolean = false,
    val activeTab: FeedTab = FeedTab.NEW,
    val savedPosts: List<BooruPost> = emptyList(),
    val providerStatuses: List<BooruStatus> = providers.map { provider ->
        BooruStatus(provider.id, provider.displayName)
    },
    val selectedPost: BooruPost? = null,
    val page: Int = 0,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
    val analyticsStats: AnalyticsStats = AnalyticsStats(),
    val analyticsBaseUrl: String = "",
    val isAnalyticsLoading: Boolean = false
) {
    // Falls back to the first provider when none are enabled.
    val activeProviders: List<BooruProvider>
        get() = providers.filter { it.id in enabledProviderIds }.ifEmpty { providers.take(1) }
}
