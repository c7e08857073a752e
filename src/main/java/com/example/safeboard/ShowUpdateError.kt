/*
 * Shows an update failure in the status line, with a fallback when the error message is null.
 */
package com.example.safeboard

import androidx.compose.runtime.MutableState

fun showUpdateError(error: Throwable, updateStatusText: MutableState<String>) {
    updateStatusText.value = "Update fehlgeschlagen: ${error.message ?: "Unbekannt"}"
}
