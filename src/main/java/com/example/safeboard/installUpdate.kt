/*
 * Downloads the newest APK, then, on the main dispatcher, either starts the installer or logs the
 * failure and shows an error message. Both paths end by clearing the busy flag.
 */
package com.example.safeboard

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.safeboard.data.UpdateClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun installUpdate(
    context: Context,
    updateMessage: MutableState<String?>,
    updateBusy: MutableState<Boolean>
) {
    // Any throw from the download or the installer launch ends up in onFailure.
    runCatching {
        val apk = UpdateClient.downloadLatestApk(context)
        // The Compose state writes and the installer start run on the main dispatcher.
        withContext(Dispatchers.Main) {
            launchInstaller(context, apk, updateMessage, updateBusy)
        }
    }.onFailure { error ->
        Log.e("SafeBoardUpdate", "update install failed", error)
        withContext(Dispatchers.Main) {
            reportUpdateError(error, updateMessage, updateBusy)
        }
    }
}
