/*
 * Fetches the page after the current one and merges it into the UI state. It sets a loading flag
 * while the fetch runs and stores any failure as an error message.
 */
package com.example.safeboard.viewmodel

import kotlinx.coroutines.flow.update

private suspend fun BooruViewModel.loadMore(current: BooruUiState) {
        val nextPage = current.page + 1
        // The old error is cleared first, so a successful load leaves error null.
        _uiState.update { it.copy(isLoadingMore = true, error = null) }
        runCatching {
            repository.searchAllProviders(current.activeProviders, current.tags, nextPage)
        }.onSuccess { posts ->
            _uiState.update { state ->
                // Append the new page, keeping only the first post per provider and id
                val combined = (state.posts + posts)
                    .distinctBy { "${it.providerId}:${it.id}" }
                    .take(260)
                // Example: 250 held posts plus 20 new distinct posts make 270, which are cut to
                // the first 260, and the page number still advances.
                withRecommendations(state.copy(posts = combined, page = nextPage, isLoadingMore = false))
            }
        }.onFailure { error ->
            _uiState.update { it.copy(isLoadingMore = false, error = error.localizedMessage ?: "Weitere Beiträge konnten nicht geladen werden.") }
        }
    }
