package com.example.safeboard

import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Hides the system bars (they come back on a swipe), or shows them again. */
fun Window.setImmersiveMode(enabled: Boolean) {
    WindowCompat.setDecorFitsSystemWindows(this, !enabled)
    val controller = WindowCompat.getInsetsController(this, decorView)
    if (enabled) {
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    } else {
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}
