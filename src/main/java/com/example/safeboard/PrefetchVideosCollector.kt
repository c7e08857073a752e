/*
 * For each emitted index, preloads one video URL into the cache for that post and for the next
 * one. Indices outside the list and posts that are not videos are skipped, and an empty list does
 * nothing.
 */
package com.example.safeboard

import android.content.Context
import androidx.compose.runtime.State
import com.example.safeboard.data.BooruPost
import kotlinx.coroutines.flow.FlowCollector

class PrefetchVideosCollector(
    private val posts: State<List<BooruPost>>,
    private val context: Context
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (posts.value.isEmpty()) return

        listOf(value, value + 1)
            .filter { it in posts.value.indices }
            .map { posts.value[it] }
            .filter { it.isVideo }
            .forEach { post ->
            val referer = post.providerMediaReferer.ifBlank { post.providerBaseUrl.ifBlank { "https://gelbooru.com/" } }
            // Only the first candidate is preloaded. mediaUrl is used only when there are no
            // candidates, and a null mediaUrl preloads nothing.
            val candidates = post.videoCandidates.ifEmpty { listOfNotNull(post.mediaUrl) }.take(1)
            candidates.forEach { url ->
                SafeBoardVideoCache.preload(context, url, referer)
            }
        }
    }
}
