/*
 * Maps an update-check result onto Compose state: the status line is always set, the update info
 * is stored only when an update is available, and a dialog message is set only when there is no
 * update and the caller asked for one.
 */
package com.example.safeboard

import androidx.compose.runtime.MutableState
import com.example.safeboard.data.AppUpdateInfo

fun applyUpdateInfo(
    info: AppUpdateInfo?,
    showNoUpdateDialog: Boolean,
    updateStatusText: MutableState<String>,
    updateInfo: MutableState<AppUpdateInfo?>,
    updateMessage: MutableState<String?>
) {
    if (info?.updateAvailable == true) {
        updateStatusText.value = "Update verfügbar: ${info.latestVersionName} #${info.latestVersionCode} · App: ${info.currentVersionName} #${info.currentVersionCode} · ${info.reason}"
        updateInfo.value = info
    } else if (info != null) {
        updateStatusText.value = "Kein Update · App: ${info.currentVersionName} #${info.currentVersionCode} · Backend: ${info.latestVersionName} #${info.latestVersionCode} · ${info.reason}"
        if (showNoUpdateDialog) updateMessage.value = "Kein Update verfügbar."
    } else {
        // A null result leaves updateInfo and updateMessage unchanged.
        updateStatusText.value = "Update: keine Antwort vom Server"
    }
}
