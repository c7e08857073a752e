package com.example.safeboard

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay

/** The pooled player of an opened video post, with a fullscreen dialog. */
@Composable
internal fun PostVideo(
    player: SafeBoardExoVideoPlayer,
    resizeMode: VideoResizeMode,
    legacyView: Boolean,
    moreCandidates: Boolean,
    modifier: Modifier
) {
    var fullscreen by rememberSaveable { mutableStateOf(false) }
    // Fullscreen also turns and hides the activity's window; a context that is no activity skips
    // that part.
    val activity = LocalContext.current as? Activity
    // Only leaving the details pauses; opening or closing fullscreen lets playback go on.
    DisposableEffect(player) { PauseAllOnDispose() }
    // The fullscreen container lets go of the player when it closes, so the inline one is made
    // afresh to take it back.
    key(fullscreen) {
        VideoSurface(player, resizeMode, legacyView, moreCandidates, modifier, "Vollbild") { fullscreen = true }
    }
    if (fullscreen) {
        Dialog(onDismissRequest = { fullscreen = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // Compose does not hand out the dialog's window; the provider above its view does.
            val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
            DisposableEffect(dialogWindow) {
                val oldOrientation = activity?.requestedOrientation
                dialogWindow?.setImmersiveMode(true)
                activity?.window?.setImmersiveMode(true)
                // Only a wide video turns the screen; an upright one already fills it.
                if (player.videoAspectRatio() > 1f) {
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
                FullscreenDisposeEffect(dialogWindow, activity, oldOrientation)
            }
            VideoSurface(player, resizeMode, legacyView, moreCandidates, Modifier.fillMaxSize(), "Schließen") { fullscreen = false }
        }
    }
}

@Composable
private fun VideoSurface(
    player: SafeBoardExoVideoPlayer,
    resizeMode: VideoResizeMode,
    legacyView: Boolean,
    moreCandidates: Boolean,
    modifier: Modifier,
    actionLabel: String,
    onAction: () -> Unit
) {
    val isPlaying = remember(player) { mutableStateOf(player.isPlaying) }
    val controlsVisible = remember(player) { mutableStateOf(true) }
    val isDragging = remember(player) { mutableStateOf(false) }
    val positionMs = remember(player) { mutableStateOf(player.position) }
    val durationMs = remember(player) { mutableStateOf(player.duration) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Polled while the surface is shown, so a pause from elsewhere brings the play icon back
    // even with the controls hidden.
    LaunchedEffect(player) { pollPlayerState(player, isDragging, positionMs, durationMs, isPlaying) }
    LaunchedEffect(player, isPlaying.value, controlsVisible.value) {
        autoHideControls(player, isPlaying, controlsVisible)
    }
    // When the activity pauses, so does the video, as on leaving the details.
    DisposableEffect(lifecycleOwner, player) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) player.pause() }
        lifecycleOwner.lifecycle.addObserver(observer)
        RemoveObserverOnDispose(lifecycleOwner, observer)
    }
    // The player offers no observable state, so loading and error are polled as well.
    val status by produceState(player.isLoading to player.hasError, player) {
        while (true) {
            value = player.isLoading to player.hasError
            delay(250)
        }
    }

    Box(
        modifier.background(Color.Black).semantics { contentDescription = "Video" }.clickable {
            if (player.isPlaying) {
                player.pause()
            } else {
                // Only one video plays at a time.
                VideoPlayerPool.pauseOthers(player)
                player.play()
            }
            isPlaying.value = player.isPlaying
            controlsVisible.value = true
        }
    ) {
        // Each view binds the player its own way, so a switch between them needs a new view.
        key(legacyView) {
            AndroidView(
                factory = { context -> if (legacyView) LegacyExoPlayerView(context) else StableVideoContainer(context) },
                update = { view ->
                    when (view) {
                        is LegacyExoPlayerView -> view.bind(player, resizeMode)
                        is StableVideoContainer -> view.bind(player, resizeMode)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }
        val (loading, failed) = status
        when {
            // While another address is left, an error only means that the next one is loading.
            failed && !moreCandidates -> Text("Video konnte nicht geladen werden", color = Color.White, modifier = Modifier.align(Alignment.Center))
            loading || failed -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            !isPlaying.value -> Icon(
                Icons.Filled.PlayArrow,
                contentDescription = "Abspielen",
                tint = Color.White,
                modifier = Modifier.align(Alignment.Center)
            )
        }
        if (controlsVisible.value) {
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0x99000000)).padding(horizontal = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${formatTime(positionMs.value)} / ${formatTime(durationMs.value)}",
                        color = Color.White,
                        modifier = Modifier.weight(1f)
                    )
                    TextButton(onClick = onAction) { Text(actionLabel, color = Color.White) }
                }
                Slider(
                    value = positionMs.value.toFloat(),
                    valueRange = 0f..durationMs.value.coerceAtLeast(1L).toFloat(),
                    // While dragging only the shown position moves; the player seeks once, on release.
                    onValueChange = {
                        isDragging.value = true
                        positionMs.value = it.toLong()
                    },
                    onValueChangeFinished = {
                        player.seekTo(positionMs.value)
                        isDragging.value = false
                    }
                )
            }
        }
    }
}

private fun formatTime(ms: Long): String {
    val seconds = ms.coerceAtLeast(0L) / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}
