package com.example.safeboard

fun applyUpdateInfo(
    info: com.example.safeboard.data.AppUpdateInfo?,
    showNoUpdateDialog: Boolean,
    updateStatusText: androidx.compose.runtime.MutableState<String>,
    updateInfo: androidx.compose.runtime.MutableState<com.example.safeboard.data.AppUpdateInfo?>,
    updateMessage: androidx.compose.runtime.MutableState<String?>
) {
    // A null info and a false flag both skip this branch; only null means the server gave no
    // answer.
    if (info?.updateAvailable == true) {
        updateStatusText.value = "Update verfügbar: ${info.latestVersionName} #${info.latestVersionCode} · App: ${info.currentVersionName} #${info.currentVersionCode} · ${info.reason}"
        // updateInfo is set only here; the other branches leave any earlier value in place.
        updateInfo.value = info
    } else if (info != null) {
        updateStatusText.value = "Kein Update · App: ${info.currentVersionName} #${info.currentVersionCode} · Backend: ${info.latestVersionName} #${info.latestVersionCode} · ${info.reason}"
        // The status line always updates; the dialog message appears only when showNoUpdateDialog
        // is true.
        if (showNoUpdateDialog) updateMessage.value = "Kein Update verfügbar."
    } else {
        updateStatusText.value = "Update: keine Antwort vom Server"
    }
}
