package com.example.safeboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.safeboard.data.BooruStatus
import com.example.safeboard.data.ProviderStatusState

@Composable
fun StatusCard(status: BooruStatus) {
    val (label, color) = when (status.state) {
        // The theme has no colour for success, so Online gets a fixed green.
        ProviderStatusState.ONLINE -> "Online" to Color(0xFF2E7D32)
        ProviderStatusState.OFFLINE -> "Offline" to MaterialTheme.colorScheme.error
        ProviderStatusState.CHECKING -> "Prüfung" to MaterialTheme.colorScheme.onSurfaceVariant
    }
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Row {
                Text(status.displayName, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                Text(label, color = color, style = MaterialTheme.typography.labelLarge)
            }
            Text(status.message, style = MaterialTheme.typography.bodySmall)
            status.latencyMs?.let { Text("Antwortzeit: $it ms", style = MaterialTheme.typography.bodySmall) }
        }
    }
}
