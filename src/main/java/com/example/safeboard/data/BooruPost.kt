package com.example.safeboard.data

private val VIDEO_EXTENSIONS = setOf("mp4", "webm", "mkv", "mov", "m4v")
private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "gif", "apng")
/**
 * gif and apng are also in IMAGE_EXTENSIONS, so they match both sets.
 */
private val ANIMATED_IMAGE_EXTENSIONS = setOf("gif", "apng")
