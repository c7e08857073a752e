package com.example.safeboard

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Hides the controls after 2.5 s if the video is still playing.
internal suspend fun autoHideControls(
    player: SafeBoardExoVideoPlayer,
    isPlaying: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
) {
    if (isPlaying.value && controlsVisible.value) {
        delay(2_500)
        // Rechecks the player itself, since playback may have paused during the wait.
        if (player.isPlaying) {
            controlsVisible.value = false
        }
    }
}
