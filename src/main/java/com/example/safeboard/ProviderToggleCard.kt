package com.example.safeboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.example.safeboard.data.BooruProvider

@Composable
fun ProviderToggleCard(provider: BooruProvider, checked: Boolean, onCheckedChange: () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(
            Modifier.toggleable(value = checked, role = Role.Switch, onValueChange = { onCheckedChange() }).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(provider.displayName, style = MaterialTheme.typography.titleSmall)
                Text(provider.note, style = MaterialTheme.typography.bodySmall)
            }
            // The whole row toggles, so the switch only shows the state and takes no clicks itself.
            Switch(checked = checked, onCheckedChange = null)
        }
    }
}
