/*
 * Shows an opening message, clears the busy flag, then hands the downloaded APK file to the
 * installer.
 */
package com.example.safeboard

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.safeboard.data.UpdateClient
import java.io.File

internal fun launchInstaller(
    context: Context,
    apk: File,
    updateMessage: MutableState<String?>,
    updateBusy: MutableState<Boolean>
) {
    updateMessage.value = "Installer wird geöffnet…"
    // The flag is cleared before the installer opens, so a throw from openInstaller leaves it
    // false.
    updateBusy.value = false
    UpdateClient.openInstaller(context, apk)
}
