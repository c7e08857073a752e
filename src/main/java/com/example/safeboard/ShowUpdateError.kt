package com.example.safeboard

fun showUpdateError(error: Throwable, updateStatusText: androidx.compose.runtime.MutableState<String>) {
    // A throwable with a null message shows the fallback text instead.
    updateStatusText.value = "Update fehlgeschlagen: ${error.message ?: "Unbekannt"}"
}
