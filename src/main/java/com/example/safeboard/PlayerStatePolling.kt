package com.example.safeboard

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Polls the player every 250 ms to keep the fullscreen timeline and controls state fresh.
// The position is left alone while the user drags the seek bar.
internal suspend fun pollPlayerState(
    player: SafeBoardExoVideoPlayer,
    isDragging: MutableState<Boolean>,
    positionMs: MutableState<Long>,
    durationMs: MutableState<Long>,
    isPlaying: MutableState<Boolean>,
) {
    // Runs until the calling coroutine is cancelled; that cancellation takes effect at the delay.
    while (true) {
        if (!isDragging.value) {
            positionMs.value = player.position
        }

        durationMs.value = player.duration
        isPlaying.value = player.isPlaying

        delay(250)
    }
}
