package com.example.safeboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.safeboard.data.BooruPost
import com.example.safeboard.viewmodel.BooruUiState
import com.example.safeboard.viewmodel.BooruViewModel

/** The content of the drawer's chosen section. */
@Composable
internal fun DrawerSection(
    tab: DrawerNavTab,
    state: BooruUiState,
    viewModel: BooruViewModel,
    onPostChosen: (BooruPost) -> Unit,
    modifier: Modifier
) {
    when (tab) {
        DrawerNavTab.Boorus -> BoorusSection(state, viewModel, modifier)
        DrawerNavTab.Filter -> FilterSection(state, viewModel, modifier)
        DrawerNavTab.Saved -> PostsSection(state, viewModel, onPostChosen, modifier)
        else -> Unit
    }
}

// A null key lets the lazy list key an item by its position.
@Suppress("UNCHECKED_CAST")
private fun <T> positionKeys(key: (T) -> Any?) = key as (T) -> Any

@Composable
private fun SectionHeader(title: String, action: String? = null, onAction: () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
        if (action != null) TextButton(onClick = onAction) { Text(action) }
    }
}

@Composable
private fun BoorusSection(state: BooruUiState, viewModel: BooruViewModel, modifier: Modifier) {
    val providers = state.providers
    val statuses = state.providerStatuses
    val providerItem = LeftDrawerProviderItem(providers, state.enabledProviderIds) { id ->
        providers.firstOrNull { it.id == id }?.let(viewModel::toggleProviderEnabled)
    }
    val statusItem = LeftDrawerStatusItem(statuses)
    LazyColumn(modifier.padding(horizontal = 12.dp)) {
        item { SectionHeader("Quellen", "Alle aktivieren", viewModel::enableAllProviders) }
        items(
            providers.size,
            key = positionKeys(LeftDrawerItemKey(LeftDrawerNullKey, providers)),
            contentType = LeftDrawerItemContentType(LeftDrawerNullContentType, providers)
        ) { providerItem(this, it) }
        item { SectionHeader("Status", "Erneut prüfen", viewModel::refreshStatuses) }
        items(
            statuses.size,
            key = positionKeys(LeftDrawerItemKey(LeftDrawerNullKey, statuses)),
            contentType = LeftDrawerItemContentType(LeftDrawerNullContentType, statuses)
        ) { statusItem(this, it) }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FilterSection(state: BooruUiState, viewModel: BooruViewModel, modifier: Modifier) {
    Column(modifier.verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Empfohlener Feed", modifier = Modifier.weight(1f))
            Switch(checked = state.useRecommendedFeed, onCheckedChange = viewModel::setRecommendedFeed)
        }
        OutlinedTextField(
            value = state.excludedRecommendationTags,
            onValueChange = viewModel::updateExcludedRecommendationTags,
            label = { Text("Ausgeschlossene Tags") },
            modifier = Modifier.fillMaxWidth()
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            state.excludedRecommendationTags.split(' ').filter { it.isNotBlank() }.forEach { tag ->
                InputChip(
                    selected = false,
                    onClick = { viewModel.removeExcludedRecommendationTag(tag) },
                    label = { Text(tag) },
                    trailingIcon = { Icon(Icons.Filled.Close, contentDescription = "$tag entfernen") }
                )
            }
        }
        SectionHeader("Top-Tags deiner gespeicherten Beiträge")
        if (state.savedTagInsights.isEmpty()) Text("Noch keine gespeicherten Beiträge", style = MaterialTheme.typography.bodySmall)
        state.savedTagInsights.forEach { insight ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${insight.tag} · ${insight.count}× · Gewicht ${"%.1f".format(insight.weight)}",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = { viewModel.addExcludedRecommendationTag(insight.tag) }) { Text("Ausschließen") }
            }
        }
        Button(onClick = { viewModel.refreshForYouFromSaved(force = true) }) { Text("Empfehlungen aktualisieren") }
    }
}

@Composable
private fun PostsSection(state: BooruUiState, viewModel: BooruViewModel, onPostChosen: (BooruPost) -> Unit, modifier: Modifier) {
    val saved = state.savedPosts
    val recommended = state.recommendedPosts
    val savedItem = SavedPostItem(saved, onPostChosen, viewModel::removeSaved)
    val recommendedItem = RecommendedPostItem(recommended, onPostChosen)
    LazyColumn(modifier.padding(horizontal = 12.dp)) {
        item { SectionHeader("Gespeichert (${saved.size})") }
        postItems(saved) { savedItem(this, it) }
        item { SectionHeader("Für dich (${recommended.size})") }
        postItems(recommended) { recommendedItem(this, it) }
    }
}

private fun LazyListScope.postItems(posts: List<BooruPost>, content: @Composable LazyItemScope.(Int) -> Unit) =
    items(
        posts.size,
        key = ItemKeyLookup(positionKeys(NullItemKey), posts),
        contentType = ItemContentTypeLookup(NullContentType, posts),
        itemContent = content
    )
