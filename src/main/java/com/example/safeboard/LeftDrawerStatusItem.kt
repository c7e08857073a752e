/*
 * Shows the status card for the list entry at the requested index.
 */
package com.example.safeboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.safeboard.data.BooruStatus

internal class LeftDrawerStatusItem(
    private val items: List<BooruStatus>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the list throws here.
        StatusCard(items[index])
    }
}
