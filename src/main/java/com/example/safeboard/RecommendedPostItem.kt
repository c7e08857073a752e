package com.example.safeboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.safeboard.data.BooruPost

// Lazy list item builder for recommended posts.
internal class RecommendedPostItem(
    private val items: List<BooruPost>,
    private val onRecommendedPostClick: (BooruPost) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list supplies index, which must be below items.size or this throws.
        val post = items[index]

        // Kept across recompositions until the handler or the post changes
        val onClick = remember(onRecommendedPostClick, post) {
            {
                onRecommendedPostClick(post)
            }
        }

        // Null goes where saved posts pass their remove callback.
        SavedPostRow(
            post,
            onClick,
            null
        )
    }
}
