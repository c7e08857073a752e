/*
 * Pauses all pooled video players when its DisposableEffect is disposed.
 */
package com.example.safeboard

import androidx.compose.runtime.DisposableEffectResult

class PauseAllOnDispose : DisposableEffectResult {
    override fun dispose() {
        VideoPlayerPool.pauseAll()
    }
}
