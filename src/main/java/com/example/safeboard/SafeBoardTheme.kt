package com.example.safeboard

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// A fixed scheme: dynamic colours need Android 12, and the app runs from Android 7.
private val SafeBoardColors = lightColorScheme(
    primary = Color(0xFF2E5E8C),
    secondary = Color(0xFF4E7D5B),
    tertiary = Color(0xFF8C5A2E),
    error = Color(0xFFB3261E)
)

@Composable
fun SafeBoardTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = SafeBoardColors, content = content)
}
