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
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.safeboard.data.AppUpdateInfo
import com.example.safeboard.data.BooruPost
import com.example.safeboard.viewmodel.BooruUiState
import com.example.safeboard.viewmodel.BooruViewModel
import kotlinx.coroutines.delay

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
        DrawerNavTab.Ads -> AdsSection(state, viewModel, modifier)
        DrawerNavTab.Saved -> PostsSection(state, viewModel, onPostChosen, modifier)
        // Video and Updates are drawn by SafeBoardApp, which holds their state.
        else -> Unit
    }
}

// LeftDrawerNullKey and NullItemKey return null, typed Any?, while items() and ItemKeyLookup want a
// non-null key type. The cast changes only the declared type: the null still reaches the lazy list,
// which then keys the item by its position.
@Suppress("UNCHECKED_CAST")
private fun <T> positionKeys(key: (T) -> Any?) = key as (T) -> Any

@Composable
private fun SectionHeader(title: String, action: String? = null, onAction: () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
        if (action != null) TextButton(onClick = onAction) { Text(action) }
    }
}

/** Player settings and the debug readout of the opened video's player. */
@Composable
internal fun VideoSection(
    resizeMode: VideoResizeMode,
    onResizeMode: (VideoResizeMode) -> Unit,
    legacyView: Boolean,
    onLegacyView: (Boolean) -> Unit,
    player: SafeBoardExoVideoPlayer?,
    modifier: Modifier
) {
    Column(modifier.verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
        SectionHeader("Skalierung")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            VideoResizeMode.entries.forEach { mode ->
                FilterChip(selected = mode == resizeMode, onClick = { onResizeMode(mode) }, label = { Text(mode.label) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Klassischer Player (PlayerView)", modifier = Modifier.weight(1f))
            Switch(checked = legacyView, onCheckedChange = onLegacyView)
        }
        SectionHeader("Debug")
        if (player == null) {
            Text("Kein Video geöffnet", style = MaterialTheme.typography.bodySmall)
        } else {
            // The player offers no observable state, so the readout is polled twice a second.
            val snapshot by produceState(player.debugSnapshot(), player) {
                while (true) {
                    value = player.debugSnapshot()
                    delay(500)
                }
            }
            listOf(
                "Status" to "${snapshot.playbackState}${if (snapshot.isPlaying) " · spielt" else ""}${if (snapshot.isLoading) " · lädt" else ""}",
                "Position" to "${snapshot.positionMs} / ${snapshot.durationMs} ms",
                "Puffer" to "${snapshot.bufferedPositionMs} ms (${snapshot.bufferedPercentage} %)",
                "Größe" to snapshot.videoSize,
                "MIME" to snapshot.mimeType,
                "Codec" to snapshot.codec,
                "Decoder" to snapshot.decoderName,
                "Bitrate" to snapshot.bitrate,
                "Bildrate" to snapshot.frameRate,
                "Frames" to "${snapshot.renderedFrames} gezeigt, ${snapshot.droppedFrames} verworfen, erstes: ${if (snapshot.hasFirstFrame) "ja" else "nein"}",
                "Heap" to "${snapshot.heapUsedMb} / ${snapshot.heapMaxMb} MB",
                "URL" to snapshot.url
            ).forEach { (label, value) -> Text("$label: $value", style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
private fun AdsSection(state: BooruUiState, viewModel: BooruViewModel, modifier: Modifier) {
    val stats = state.analyticsStats
    Column(modifier.verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
        OutlinedTextField(
            value = state.analyticsBaseUrl,
            onValueChange = viewModel::updateAnalyticsBaseUrl,
            label = { Text("Backend-URL") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Disabled while a request runs, so that one answer does not overwrite another.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = viewModel::pingAnalytics, enabled = !state.isAnalyticsLoading) { Text("Ping senden") }
            TextButton(onClick = viewModel::refreshAnalyticsStats, enabled = !state.isAnalyticsLoading) { Text("Statistik laden") }
        }
        if (state.isAnalyticsLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        Text(stats.statusText, style = MaterialTheme.typography.titleSmall)
        stats.errorDetail?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Text("Installationen: ${stats.installs}")
        Text("Pings: ${stats.pings}")
        Text("Gespeicherte Beiträge: ${stats.savedPosts}")
    }
}

/** The app version check against the backend, and the install of a newer version. */
@Composable
internal fun UpdatesSection(
    statusText: String,
    info: AppUpdateInfo?,
    busy: Boolean,
    onCheck: () -> Unit,
    onInstall: () -> Unit,
    modifier: Modifier
) {
    Column(modifier.verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
        Text(statusText, style = MaterialTheme.typography.bodyMedium)
        Button(onClick = onCheck, enabled = !busy) { Text("Nach Updates suchen") }
        if (info?.updateAvailable == true) {
            Button(onClick = onInstall, enabled = !busy) { Text("Update installieren") }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

@Composable
private fun BoorusSection(state: BooruUiState, viewModel: BooruViewModel, modifier: Modifier) {
    val providers = state.providers
    val statuses = state.providerStatuses
    // LeftDrawerProviderItem reports only the board's id.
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
            // The excluded tags are kept as one space-separated text, like the search tags.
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
        // Forced, since otherwise unchanged saved posts keep the recommendations already loaded.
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
