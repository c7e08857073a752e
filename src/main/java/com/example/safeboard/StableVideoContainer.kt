/*
 * Hosts one TextureView that lives as long as the container and is handed between
 * SafeBoardExoVideoPlayer instances. bind re-parents the texture if needed, detaches it from the
 * previous player, records the new player's aspect ratio and resize mode, then attaches it.
 * applyAspectTransform turns ratio, mode and view size into a centred scale matrix and reruns on
 * every bind and size change. Leaving the window detaches the texture from the current player.
 */
package com.example.safeboard

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * TextureView based stable video container.
 *
 * The same TextureView is kept and reused across binds; the video aspect
 * ratio is applied through the TextureView transform.
 */
internal class StableVideoContainer(context: Context) : FrameLayout(context) {
    /**
     * Fills the container; letterboxing and cropping come from the transform matrix, not from
     * layout.
     */
    private val textureView = TextureView(context).apply {
        isOpaque = true
        visibility = VISIBLE
        alpha = 1f
        setLayerType(LAYER_TYPE_HARDWARE, null)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    /**
     * Player currently holding the texture; used to detach it before switching players and when
     * leaving the window.
     */
    private var attachedPlayer: SafeBoardExoVideoPlayer? = null
    /**
     * 0 means unknown, which makes applyAspectTransform clear the transform.
     */
    private var videoAspectRatio: Float = 0f
    private var resizeMode: VideoResizeMode = VideoResizeMode.FIT

    init {
        setBackgroundColor(Color.BLACK)
        clipChildren = true
        clipToPadding = true

        if (textureView.parent == null) {
            addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * Bind a player to this container's TextureView and apply the resize mode.
     * Safe to call repeatedly.
     */
    fun bind(player: SafeBoardExoVideoPlayer, mode: VideoResizeMode) {
        // A view can have only one parent, so the texture is removed from any other ViewGroup
        // before being added here.
        if (textureView.parent !== this) {
            (textureView.parent as? ViewGroup)?.removeView(textureView)
            addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }

        // Rebinding the same player skips the detach; a different player first detaches the old
        // one.
        if (attachedPlayer !== player) {
            attachedPlayer?.detachTextureView(textureView)
            attachedPlayer = player
        }

        resizeMode = mode
        // Read only here, so a ratio that becomes known after binding takes effect only on the
        // next bind.
        videoAspectRatio = player.videoAspectRatio()
        applyAspectTransform()
        player.attachTextureView(textureView)
        textureView.requestLayout()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyAspectTransform()
    }

    private fun applyAspectTransform() {
        val viewW = width.toFloat()
        val viewH = height.toFloat()

        // Before layout or while the ratio is unknown, the identity transform stretches the frame
        // over the whole view.
        if (viewW <= 0f || viewH <= 0f || videoAspectRatio <= 0f) {
            textureView.setTransform(null)
            return
        }

        val viewRatio = viewW / viewH
        val scaleX: Float
        val scaleY: Float

        when (resizeMode) {
            // Example: view 1080x1920 (ratio 0.5625), video 16:9 (1.778): FILL gives scaleX
            // 1.778/0.5625 ≈ 3.16 and scaleY 1, cropping the sides.
            VideoResizeMode.FILL -> {
                // Fill the screen: scale so the shorter axis fits (crop the other).
                if (videoAspectRatio > viewRatio) {
                    scaleX = videoAspectRatio / viewRatio
                    scaleY = 1f
                } else {
                    scaleX = 1f
                    scaleY = viewRatio / videoAspectRatio
                }
            }
            // CENTER is handled exactly like FIT; with the same example, scaleX 1 and scaleY ≈
            // 0.316 leave a centred band about 607 px tall.
            VideoResizeMode.FIT, VideoResizeMode.CENTER -> {
                // Fit inside: scale so the longer axis fits (letterbox the other).
                if (videoAspectRatio > viewRatio) {
                    scaleX = 1f
                    scaleY = viewRatio / videoAspectRatio
                } else {
                    scaleX = videoAspectRatio / viewRatio
                    scaleY = 1f
                }
            }
        }

        val matrix = Matrix().apply {
            // Pivot at the view centre so letterbox bars and cropped margins are equal on both
            // sides.
            setScale(scaleX, scaleY, viewW / 2f, viewH / 2f)
        }
        textureView.setTransform(matrix)
    }

    override fun onDetachedFromWindow() {
        // attachedPlayer stays set, so a later bind with the same player only reattaches without a
        // detach.
        attachedPlayer?.detachTextureView(textureView)
        super.onDetachedFromWindow()
    }
}
