/*
 * Wraps a media3 PlayerView that shows a SafeBoardExoVideoPlayer with no controller, no buffering
 * spinner and black backgrounds. bind maps the resize mode and moves the view off any previously
 * attached player onto the new one. Detaching from the window calls clearPlayerView on the current
 * player.
 */
package com.example.safeboard

import android.content.Context
import android.graphics.Color
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

internal class LegacyExoPlayerView(context: Context) : PlayerView(context) {
    private var attachedPlayer: SafeBoardExoVideoPlayer? = null

    init {
        useController = false
        setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
        setShutterBackgroundColor(Color.BLACK)
        setKeepContentOnPlayerReset(true)
        setBackgroundColor(Color.BLACK)
        visibility = VISIBLE
        alpha = 1f
    }

    fun bind(player: SafeBoardExoVideoPlayer, mode: VideoResizeMode) {
        resizeMode = when (mode) {
            VideoResizeMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            // CENTER has no mode of its own here and fits exactly like FIT.
            VideoResizeMode.CENTER -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            VideoResizeMode.FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }
        val previous = attachedPlayer
        // The identity check skips clearing when the same player is bound again, but
        // bindPlayerView still runs on every call.
        if (previous !== player) {
            previous?.clearPlayerView(this)
            attachedPlayer = player
        }
        player.bindPlayerView(this)
    }

    override fun onDetachedFromWindow() {
        attachedPlayer?.clearPlayerView(this)
        super.onDetachedFromWindow()
    }
}
