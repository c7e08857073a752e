/*
 * Builds one saved-post row for a lazy list. It reads the post at the given index, binds the click
 * and remove handlers to that post as remembered lambdas, and passes both to SavedPostRow.
 */
package com.example.safeboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.safeboard.data.BooruPost

// Lazy list item builder for saved posts.
internal class SavedPostItem(
    private val items: List<BooruPost>,
    private val onSavedPostClick: (BooruPost) -> Unit,
    private val onRemoveSaved: (BooruPost) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val post = items[index]

        // Kept across recompositions until the handler or the post changes
        val onClick = remember(onSavedPostClick, post) {
            {
                onSavedPostClick(post)
            }
        }

        // Remembered separately, so it is rebuilt only when its own handler or the post changes.
        val onRemove = remember(onRemoveSaved, post) {
            {
                onRemoveSaved(post)
            }
        }

        SavedPostRow(
            post,
            onClick,
            onRemove
        )
    }
}
