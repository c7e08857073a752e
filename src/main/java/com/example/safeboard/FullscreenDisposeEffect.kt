/*
 * Compose effect result that turns immersive mode off on both windows it holds. A null window or
 * activity is skipped by the safe calls.
 */
package com.example.safeboard

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

// Leaves immersive mode and restores the previous screen orientation on disposal.
class FullscreenDisposeEffect(
    private val dialogWindow: Window?,
    private val activity: Activity?,
    private val oldOrientation: Int?,
) : DisposableEffectResult {

    override fun dispose() {
        dialogWindow?.setImmersiveMode(false)
        activity?.window?.setImmersiveMode(false)

        // A null saved orientation falls back to unspecified, which lets the system choose.
        if (oldOrientation != null) {
            activity?.requestedOrientation = oldOrientation
        } else {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
}
