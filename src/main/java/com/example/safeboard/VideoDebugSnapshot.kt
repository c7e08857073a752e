/*
 * Immutable record of one moment of playback: URL, state flags, position and buffer in
 * milliseconds, format and frame details as ready-made strings, and heap use in megabytes.
 */
package com.example.safeboard

internal data class VideoDebugSnapshot(
    val url: String,
    val playbackState: String,
    val isPlaying: Boolean,
    val isLoading: Boolean,
    val hasFirstFrame: Boolean,
    val positionMs: Long,
    val durationMs: Long,
    val bufferedPositionMs: Long,
    val bufferedPercentage: Int,
    val videoSize: String,
    val mimeType: String,
    val codec: String,
    val bitrate: String,
    val frameRate: String,
    val droppedFrames: String,
    val renderedFrames: String,
    val decoderName: String,
    val heapUsedMb: Long,
    val heapMaxMb: Long
)
