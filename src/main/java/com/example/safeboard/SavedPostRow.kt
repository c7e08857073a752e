package com.example.safeboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.safeboard.data.BooruPost

/** One line of a post in the drawer: thumbnail, author and board; a remove action when given. */
@Composable
fun SavedPostRow(post: BooruPost, onClick: () -> Unit, onRemove: (() -> Unit)?) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = post.thumbnailUrl,
            // The text beside it names the post, so the thumbnail needs no description of its own.
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(48.dp)
        )
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            Text(post.displayAuthor, style = MaterialTheme.typography.bodyMedium)
            Text("${post.providerName} · #${post.id}", style = MaterialTheme.typography.bodySmall)
        }
        // Recommendations pass no remove action: only saved posts can be removed.
        if (onRemove != null) {
            IconButton(onClick = onRemove) {
                Icon(Icons.Filled.Delete, contentDescription = "Entfernen")
            }
        }
    }
}
