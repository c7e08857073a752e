/*
 * Renders the toggle card for the provider at an index. It is checked when that provider's id is
 * in the enabled set, and toggles are passed upward by id.
 */
package com.example.safeboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.safeboard.data.BooruProvider

internal class LeftDrawerProviderItem(
    private val items: List<BooruProvider>,
    private val enabledProviderIds: Set<String>,
    private val onToggleProviderEnabled: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        ProviderToggleCard(
            provider = item,
            checked = enabledProviderIds.contains(item.id),
            onCheckedChange = remember(onToggleProviderEnabled, item) {
                { onToggleProviderEnabled(item.id) }
            }
        )
    }
}
