package com.example.safeboard

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.safeboard.data.BooruPost

/**
 * The opened post: its video in the pooled player, or the large image (the next candidate when one
 * fails); author, board and tags.
 */
@Composable
internal fun PostDetails(
    post: BooruPost,
    saved: Boolean,
    onClose: () -> Unit,
    onToggleSaved: () -> Unit,
    videoPlayer: SafeBoardExoVideoPlayer?,
    resizeMode: VideoResizeMode,
    legacyView: Boolean,
    moreVideoCandidates: Boolean
) {
    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onClose) { Text("Zurück") }
            Text(post.providerName, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            IconButton(onClick = onToggleSaved) {
                Icon(
                    if (saved) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = if (saved) "Gespeichert" else "Speichern"
                )
            }
        }
        var candidate by remember(post) { mutableIntStateOf(0) }
        // Without the post's size, a square holds the place until the media is there.
        val ratio = if ((post.width ?: 0) > 0 && (post.height ?: 0) > 0) post.width!!.toFloat() / post.height!! else 1f
        if (videoPlayer != null) {
            PostVideo(videoPlayer, resizeMode, legacyView, moreVideoCandidates, Modifier.fillMaxWidth().aspectRatio(ratio))
        } else {
            AsyncImage(
                model = post.imageCandidates.getOrNull(candidate),
                contentDescription = "Bild ${post.id}",
                contentScale = ContentScale.Fit,
                onError = { if (candidate < post.imageCandidates.lastIndex) candidate++ },
                modifier = Modifier.fillMaxWidth().aspectRatio(ratio)
            )
        }
        Text("${post.displayAuthor} · #${post.id}", style = MaterialTheme.typography.titleSmall)
        post.rating?.let { Text("Bewertung: $it", style = MaterialTheme.typography.bodySmall) }
        Text(post.tags.orEmpty(), style = MaterialTheme.typography.bodySmall)
    }
}
