/*
 * Wraps one Media3 ExoPlayer that plays a single looping video URL at a time, loading it over HTTP
 * through SafeBoardVideoCache with Referer and Origin headers and preferring software decoders.
 * Construction builds the player, preloads the URL, sets it as the media item and prepares it
 * paused. A listener copies player events into volatile flags: buffering, first frame, fatal
 * error, and the last-known position, duration and playing state. The getters read those flags,
 * and the errorVersion and renderVersion counters only ever grow, so a caller can spot a new error
 * or render by comparing values. Callers attach a TextureView or PlayerView, call load to switch
 * URLs or retry after an error, drive play, pause and seekTo, then call release, after which the
 * control and attach methods return early and the getters answer from cached values.
 */
package com.example.safeboard

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.TextureView
import android.view.View
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

@OptIn(UnstableApi::class)
internal class SafeBoardExoVideoPlayer(
    context: Context,
    initialUrl: String,
    initialReferer: String
) {
    /**
     * The application context is kept so the player and cache never hold on to an Activity passed
     * in as context.
     */
    private val appContext = context.applicationContext
    @Volatile
    private var url = initialUrl
    @Volatile
    private var referer = initialReferer

    /**
     * Incremented on every player error and on every failed load or play, so observers compare it
     * with the value they last saw.
     */
    @Volatile
    private var lastErrorVersion = 0

    @Volatile
    private var hasFatalError = false
    @Volatile
    private var firstFrameRendered = false
    /**
     * Starts true so isLoading reports loading until the first frame arrives.
     */
    @Volatile
    private var isBufferingValue = true
    /**
     * Incremented on each first rendered frame and on each real reload in load.
     */
    @Volatile
    private var renderVersionValue = 0
    @Volatile
    private var released = false
    @Volatile
    private var lastKnownDurationMs = 0L
    @Volatile
    private var lastKnownPositionMs = 0L
    @Volatile
    private var lastKnownIsPlaying = false

    /**
     * This must stay declared before httpDataSourceFactory and exoPlayer, because their
     * initializers call requestHeadersFor, which reads it, and Kotlin runs property initializers
     * in declaration order.
     */
    private val userAgent =
        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124 Mobile Safari/537.36 SafeBoard/1.0"

    // The User-Agent is set on the factory directly, so it is left out of the default request properties.
    private val httpDataSourceFactory = DefaultHttpDataSource.Factory()
        .setUserAgent(userAgent)
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(25_000)
        .setAllowCrossProtocolRedirects(true)
        .setDefaultRequestProperties(
            requestHeadersFor(referer).filterKeys {
                it != "User-Agent"
            }
        )

    private fun originFromReferer(value: String): String {
        return runCatching {
            val uri = Uri.parse(value)
            (uri.scheme ?: "https") + "://" + (uri.host ?: return@runCatching value)
        }.getOrElse {
            value
        }
    }

    private fun requestHeadersFor(value: String): Map<String, String> =
        mapOf(
            "Accept" to "video/mp4,video/webm,video/*;q=0.9,*/*;q=0.8",
            "Referer" to value,
            "Origin" to originFromReferer(value),
            "User-Agent" to userAgent
        )

    private fun mediaItemFor(value: String): MediaItem {
        val cleanUrl = value.substringBefore('?').lowercase()
        val mimeType = when {
            cleanUrl.endsWith(".webm") -> MimeTypes.VIDEO_WEBM
            cleanUrl.endsWith(".mp4") || cleanUrl.endsWith(".m4v") -> MimeTypes.VIDEO_MP4
            cleanUrl.endsWith(".mov") -> "video/quicktime"
            else -> null
        }
        return MediaItem.Builder()
            .setUri(value)
            .setMimeType(mimeType)
            .build()
    }


    /**
     * Initialized after url, referer, released and the other state fields it reads, and it
     * prepares the player during construction.
     */
    private val exoPlayer: ExoPlayer = run {
        // Orders decoders so that software implementations come first, then by name.
        val softwareFirstCodecSelector = MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
            MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                .sortedWith(
                    compareBy<MediaCodecInfo>(
                        { info ->
                            val name = info.name.lowercase()
                            // Rank examples: "OMX.google.h264.decoder" is 0,
                            // "c2.android.avc.decoder" is 1, any other name containing "software"
                            // is 2, and all remaining decoders, usually hardware ones, are 10.
                            // Equal ranks are ordered alphabetically by name.
                            when {
                                name.startsWith("omx.google") -> 0
                                name.contains("c2.android") -> 1
                                name.contains("software") -> 2
                                else -> 10
                            }
                        },
                        { it.name }
                    )
                )
        }

        // With decoder fallback enabled, a decoder that fails to initialize is skipped for the
        // next one in the list above. PREFER mode places any extension renderers ahead of the
        // built-in ones.
        val renderersFactory = DefaultRenderersFactory(appContext)
            .setEnableDecoderFallback(true)
            .setMediaCodecSelector(softwareFirstCodecSelector)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            .setAllowedVideoJoiningTimeMs(4_000)

        // Buffers at least 8 s and at most 50 s ahead. Playback starts after 350 ms is buffered,
        // or after 750 ms following a rebuffer. Time thresholds take precedence over the byte
        // budget.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                8_000,
                50_000,
                350,
                750
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        ExoPlayer.Builder(appContext)
            .setRenderersFactory(renderersFactory)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    SafeBoardVideoCache.dataSourceFactory(appContext, httpDataSourceFactory)
                )
            )
            .setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS)
            .build()
            .apply {
                // REPEAT_MODE_ONE loops the single item, and playWhenReady false lets prepare
                // below load the media without starting playback.
                repeatMode = Player.REPEAT_MODE_ONE
                playWhenReady = false
                volume = 1f
                setHandleAudioBecomingNoisy(false)
                setSeekParameters(SeekParameters.CLOSEST_SYNC)
                videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                // The preload is started before the media item is set, using the constructor's URL
                // and referer.
                SafeBoardVideoCache.preload(appContext, url, referer)
                setMediaItem(mediaItemFor(url))
                addListener(
                    object : Player.Listener {
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            if (released) return
                            // Duration is updated only when positive, since an unknown duration is
                            // reported as a negative sentinel; otherwise the previous value stays.
                            lastKnownDurationMs = this@apply.duration.takeIf { it > 0L } ?: lastKnownDurationMs
                            lastKnownPositionMs = currentPosition.coerceAtLeast(0L)
                            lastKnownIsPlaying = isPlaying
                            // IDLE counts as buffering too, so a stopped or not-yet-prepared
                            // player still reads as loading.
                            isBufferingValue =
                                playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_IDLE
                            if (playbackState == Player.STATE_READY) {
                                // READY alone does not end loading: buffering stays true until
                                // onRenderedFirstFrame has set firstFrameRendered.
                                isBufferingValue = !firstFrameRendered
                                hasFatalError = false
                                Log.d(
                                    DEBUG_TAG,
                                    "media3 global ready softwareDecoderPreferred=true url=$url duration=${lastKnownDurationMs}"
                                )
                            }
                        }

                        // Clears buffering and bumps renderVersion, which is what lets observers
                        // swap a placeholder for the video.
                        override fun onRenderedFirstFrame() {
                            if (released) return
                            firstFrameRendered = true
                            isBufferingValue = false
                            renderVersionValue++
                            Log.d(DEBUG_TAG, "media3 global first frame url=$url renderVersion=$renderVersionValue")
                        }

                        override fun onIsPlayingChanged(isPlaying: Boolean) {
                            if (released) return
                            lastKnownIsPlaying = isPlaying
                        }

                        // Unlike the other callbacks, this runs even after release. It stops the
                        // player and detaches the surface. From then on play and seekTo are
                        // refused until load is called, and because hasFatalError is set, load
                        // reloads even the same URL.
                        override fun onPlayerError(error: PlaybackException) {
                            hasFatalError = true
                            isBufferingValue = false
                            lastErrorVersion++
                            lastKnownIsPlaying = false
                            runCatching {
                                playWhenReady = false
                                pause()
                                stop()
                                clearVideoSurface()
                            }
                            Log.e(
                                DEBUG_TAG,
                                "media3 safe video error url=$url code=${error.errorCodeName} message=${error.message} errorVersion=$lastErrorVersion",
                                error
                            )
                        }
                    }
                )
                prepare()
            }
    }


    private fun playbackStateName(value: Int): String =
        when (value) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> "UNKNOWN($value)"
        }

    /**
     * Calls a public no-argument method by name. Null is returned for a null target, a missing
     * method, or any exception thrown by the call.
     */
    private fun reflectValue(target: Any?, methodName: String): Any? {
        if (target == null) return null
        return runCatching {
            val methods = target.javaClass.methods
            val method = methods.firstOrNull { it.name == methodName && it.parameterTypes.isEmpty() }
                ?: return null
            method.invoke(target)
        }.getOrNull()
    }

    /**
     * Tries a public field first, then a declared field made accessible. A null value from the
     * public field also falls through to the second lookup.
     */
    private fun reflectField(target: Any?, fieldName: String): Any? {
        if (target == null) return null
        return runCatching {
            val field = target.javaClass.getField(fieldName)
            field.get(target)
        }.getOrNull() ?: runCatching {
            val field = target.javaClass.getDeclaredField(fieldName)
            field.isAccessible = true
            field.get(target)
        }.getOrNull()
    }

    /**
     * Non-positive numbers print as "-", which covers Format.NO_VALUE (-1). Positive floats and
     * doubles print with one decimal, so 25.0f becomes "25.0".
     */
    private fun formatNumberValue(value: Any?): String =
        when (value) {
            null -> "-"
            is Float -> if (value > 0f) String.format("%.1f", value) else "-"
            is Double -> if (value > 0.0) String.format("%.1f", value) else "-"
            is Int -> if (value > 0) value.toString() else "-"
            is Long -> if (value > 0L) value.toString() else "-"
            else -> value.toString()
        }

    @Synchronized
    fun debugSnapshot(): VideoDebugSnapshot {
        val runtime = Runtime.getRuntime()
        // Converts bytes to whole megabytes. For example, 256 MiB total minus 56 MiB free gives
        // 200.
        val usedMb = ((runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L)).coerceAtLeast(0L)
        val maxMb = (runtime.maxMemory() / (1024L * 1024L)).coerceAtLeast(0L)
        val videoFormat = reflectValue(exoPlayer, "getVideoFormat")
        // Asks the counters to update before their fields are read below, ignoring any failure.
        val videoDecoderCounters = reflectValue(exoPlayer, "getVideoDecoderCounters")?.also {
            runCatching { reflectValue(it, "ensureUpdated") }
        }

        // When no video format is available, the reflective read yields null and the player's
        // reported video size is used instead.
        val formatWidth = (reflectField(videoFormat, "width") as? Int) ?: exoPlayer.videoSize.width
        val formatHeight = (reflectField(videoFormat, "height") as? Int) ?: exoPlayer.videoSize.height
        val frameRate = reflectField(videoFormat, "frameRate")
        val mimeType = reflectField(videoFormat, "sampleMimeType")?.toString() ?: "-"
        val codec = reflectField(videoFormat, "codecs")?.toString() ?: "-"
        // The peak bitrate is read only when the average is unknown: null, or Format.NO_VALUE.
        val bitrate = reflectField(videoFormat, "averageBitrate")?.takeIf { it != Format.NO_VALUE } ?: reflectField(videoFormat, "peakBitrate")
        val droppedFrames = reflectField(videoDecoderCounters, "droppedBufferCount")
        val renderedFrames = reflectField(videoDecoderCounters, "renderedOutputBufferCount")
        val decoderName = reflectField(videoDecoderCounters, "decoderName")?.toString() ?: "-"

        return VideoDebugSnapshot(
            url = url,
            playbackState = playbackStateName(exoPlayer.playbackState),
            isPlaying = exoPlayer.isPlaying || lastKnownIsPlaying,
            isLoading = isLoading,
            hasFirstFrame = firstFrameRendered,
            positionMs = position,
            durationMs = duration,
            bufferedPositionMs = exoPlayer.bufferedPosition.coerceAtLeast(0L),
            bufferedPercentage = exoPlayer.bufferedPercentage.coerceIn(0, 100),
            videoSize = if (formatWidth > 0 && formatHeight > 0) {
                "${formatWidth}x${formatHeight}"
            } else {
                "-"
            },
            mimeType = mimeType,
            codec = codec,
            bitrate = formatNumberValue(bitrate),
            frameRate = formatNumberValue(frameRate),
            droppedFrames = formatNumberValue(droppedFrames),
            renderedFrames = formatNumberValue(renderedFrames),
            decoderName = decoderName,
            heapUsedMb = usedMb,
            heapMaxMb = maxMb
        )
    }

    /**
     * Failures are only logged. The view is made visible, opaque and hardware-layered before the
     * player is pointed at it.
     */
    @Synchronized
    fun attachTextureView(textureView: TextureView) {
        if (released) return
        runCatching {
            textureView.visibility = View.VISIBLE
            textureView.alpha = 1f
            textureView.isOpaque = true
            textureView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            exoPlayer.setVideoTextureView(textureView)
            Log.d(DEBUG_TAG, "media3 direct texture attached url=$url")
        }.onFailure {
            Log.e(DEBUG_TAG, "media3 direct texture attach failed url=$url", it)
        }
    }

    @Synchronized
    fun detachTextureView(textureView: TextureView) {
        if (released) return
        runCatching {
            exoPlayer.clearVideoTextureView(textureView)
        }
    }

    /**
     * Binding sets the PlayerView's player, which also switches its surface to this player.
     */
    @Synchronized
    fun bindPlayerView(playerView: PlayerView) {
        if (released) return
        runCatching {
            playerView.player = exoPlayer
            Log.d(DEBUG_TAG, "media3 legacy PlayerView attached url=$url sdk=${Build.VERSION.SDK_INT}")
        }.onFailure {
            Log.e(DEBUG_TAG, "media3 legacy PlayerView attach failed url=$url", it)
        }
    }

    /**
     * Not guarded by released. It unbinds only when the view still shows this player, so a view
     * already rebound to another player is left alone.
     */
    @Synchronized
    fun clearPlayerView(playerView: PlayerView) {
        runCatching {
            if (playerView.player === exoPlayer) {
                playerView.player = null
            }
        }
    }

    /**
     * Returns width over height scaled by the pixel aspect ratio; 0f means the size is not yet
     * known. For example, 1920x1080 with square pixels gives about 1.78.
     */
    @Synchronized
    fun videoAspectRatio(): Float {
        val size = exoPlayer.videoSize
        if (size.width <= 0 || size.height <= 0) return 0f
        val ratio = size.width.toFloat() / size.height.toFloat() * size.pixelWidthHeightRatio
        return if (ratio.isFinite() && ratio > 0f) ratio else 0f
    }

    @Synchronized
    fun load(newUrl: String, newReferer: String) {
        if (released) return
        // A call with the same URL and no error does nothing, which also leaves the stored referer
        // unchanged.
        if (url != newUrl || hasFatalError) {
            url = newUrl
            referer = newReferer
            hasFatalError = false
            firstFrameRendered = false
            isBufferingValue = true
            // The render counter is bumped even before a frame exists, so observers also react to
            // the switch itself.
            renderVersionValue++
            lastKnownDurationMs = 0L
            lastKnownPositionMs = 0L
            lastKnownIsPlaying = false
            runCatching {
                // Headers are refreshed on the shared factory before the new item is prepared, so
                // requests for the new URL carry the new Referer and Origin.
                httpDataSourceFactory.setDefaultRequestProperties(
                    requestHeadersFor(referer).filterKeys { it != "User-Agent" }
                )
                SafeBoardVideoCache.preload(appContext, url, referer)
                exoPlayer.playWhenReady = false
                exoPlayer.pause()
                // The player is stopped and its items cleared before the new item is set and
                // prepared, leaving it paused at the start of the new URL.
                exoPlayer.stop()
                exoPlayer.clearMediaItems()
                exoPlayer.setMediaItem(mediaItemFor(url))
                exoPlayer.prepare()
                Log.d(DEBUG_TAG, "media3 global load url=$url referer=$referer")
            }.onFailure {
                // A failure here blocks play and seekTo until the next load.
                hasFatalError = true
                lastErrorVersion++
                Log.e(DEBUG_TAG, "media3 global load failed url=$url", it)
            }
        }
    }

    /**
     * Not synchronized. It sets the playing and buffering flags first, so the UI reflects the
     * request immediately.
     */
    fun play() {
        if (released || hasFatalError) return
        runCatching {
            lastKnownIsPlaying = true
            if (!firstFrameRendered) isBufferingValue = true
            // An IDLE player, for example one that was stopped, gets its item set again and is
            // prepared before playback is requested.
            if (exoPlayer.playbackState == Player.STATE_IDLE) {
                exoPlayer.setMediaItem(mediaItemFor(url))
                exoPlayer.prepare()
            }
            exoPlayer.playWhenReady = true
            exoPlayer.play()
        }.onFailure {
            hasFatalError = true
            lastErrorVersion++
            lastKnownIsPlaying = false
            Log.e(DEBUG_TAG, "media3 safe play failed url=$url", it)
        }
    }

    /**
     * Position and duration are saved before pausing, so the getters can fall back to them later.
     */
    fun pause() {
        if (released) return
        runCatching {
            lastKnownPositionMs = exoPlayer.currentPosition.coerceAtLeast(0L)
            val d = exoPlayer.duration
            if (d > 0L) lastKnownDurationMs = d
            lastKnownIsPlaying = false
            exoPlayer.playWhenReady = false
            exoPlayer.pause()
        }
    }

    fun seekTo(ms: Long) {
        if (released || hasFatalError) return
        runCatching {
            // Negative targets are clamped to 0. Exceptions from the player are swallowed.
            exoPlayer.seekTo(ms.coerceAtLeast(0L))
        }
    }

    val isPlaying: Boolean get() = !released && !hasFatalError && (exoPlayer.isPlaying || lastKnownIsPlaying)
    val duration: Long
        get() {
            // After release, and whenever the player reports no positive duration, the last value
            // seen by the listener or by pause is returned.
            if (released) return lastKnownDurationMs
            val d = exoPlayer.duration
            return if (d > 0L) d else lastKnownDurationMs
        }
    val position: Long
        get() {
            if (released) return lastKnownPositionMs
            val p = exoPlayer.currentPosition.coerceAtLeast(0L)
            // A position of 0 also falls back to the saved value. For example, a player freshly
            // stopped at 0 still reports the 12000 ms saved before it stopped.
            return if (p > 0L) p else lastKnownPositionMs
        }
    val errorVersion: Int get() = lastErrorVersion
    val renderVersion: Int get() = renderVersionValue
    val hasError: Boolean get() = hasFatalError
    /**
     * True only while no first frame has been rendered and buffering is flagged, and never after
     * an error or release.
     */
    val isLoading: Boolean get() = !released && !hasFatalError && isBufferingValue && !firstFrameRendered
    val hasFirstFrame: Boolean get() = firstFrameRendered

    /**
     * The released flag is set first, so listener callbacks and later calls return early. Each
     * teardown step is wrapped on its own, so one failure does not skip the rest. Repeated calls
     * do nothing.
     */
    fun release() {
        if (released) return
        released = true
        // Position is captured before teardown so the position getter keeps returning it after
        // release.
        runCatching { lastKnownPositionMs = exoPlayer.currentPosition.coerceAtLeast(0L) }
        runCatching { exoPlayer.clearVideoSurface() }
        runCatching { exoPlayer.playWhenReady = false }
        runCatching { exoPlayer.pause() }
        runCatching { exoPlayer.stop() }
        runCatching { exoPlayer.clearMediaItems() }
        runCatching { exoPlayer.release() }
    }

    private companion object {
        /**
         * This tag is used for every Log call in this class.
         */
        private const val DEBUG_TAG = "SafeBoardDebug"
    }
}
