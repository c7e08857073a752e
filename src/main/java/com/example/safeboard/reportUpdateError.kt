/*
 * Shows a failure message with the error's text, or a fixed fallback when it has none, and clears
 * the busy flag.
 */
package com.example.safeboard

import androidx.compose.runtime.MutableState

internal fun reportUpdateError(
    error: Throwable,
    updateMessage: MutableState<String?>,
    updateBusy: MutableState<Boolean>
) {
    updateMessage.value = "Update fehlgeschlagen: ${error.message ?: "Unbekannter Fehler"}"
    updateBusy.value = false
}
