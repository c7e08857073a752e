/*
 * Keeps one lazily created on-disk SimpleCache with least-recently-used eviction capped at 512
 * MiB, and hands out CacheDataSource factories that read through it to an HTTP upstream. Playback
 * via dataSourceFactory and background warming via preload both go through getCache, so they share
 * the same cache directory and the same instance. preload writes the first 6 MiB of a URL on an IO
 * coroutine, and preloadingUrls keeps two preloads of one URL from running at the same time.
 */
package com.example.safeboard

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * SafeBoard video cache / preload.
 *
 * SimpleCache 512MB, LRU. Preload caches the first ~6MB of a video.
 */
internal object SafeBoardVideoCache {

    private var cache: SimpleCache? = null
    /**
     * IO dispatcher because CacheWriter blocks on network and disk; SupervisorJob keeps one failed
     * preload from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * URLs with a preload in flight; synchronized because add runs on the caller's thread while
     * remove runs on IO threads.
     */
    private val preloadingUrls = Collections.synchronizedSet(mutableSetOf<String>())
    private const val MAX_CACHE_BYTES = 512L * 1024 * 1024
    /**
     * 6 * 1024 * 1024 = 6,291,456 bytes.
     */
    private const val PRELOAD_BYTES = 6L * 1024 * 1024

    @OptIn(UnstableApi::class)
    @Synchronized
    private fun getCache(context: Context): SimpleCache {
        cache?.let { return it }

        // applicationContext so the long-lived cache holds no reference to an Activity.
        val databaseProvider = StandaloneDatabaseProvider(context.applicationContext)
        val dir = File(context.applicationContext.cacheDir, "safeboard_video_cache")

        return SimpleCache(
            dir,
            LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES),
            databaseProvider
        ).also { cache = it }
    }

    @OptIn(UnstableApi::class)
    fun dataSourceFactory(
        context: Context,
        upstream: DefaultHttpDataSource.Factory
    ): CacheDataSource.Factory {
        // With FLAG_IGNORE_CACHE_ON_ERROR, a cache read error makes the source continue from
        // upstream instead of failing the read.
        return CacheDataSource.Factory()
            .setCache(getCache(context))
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /** Warm the cache with the first PRELOAD_BYTES of a video. */
    @OptIn(UnstableApi::class)
    fun preload(context: Context, url: String?, referer: String) {
        // Only URLs starting with "http" (any case) proceed, which covers both http and https.
        if (url.isNullOrBlank() || !url.startsWith("http", ignoreCase = true)) return
        // add returns false if the URL is already being preloaded, so the duplicate call is
        // dropped until the first one finishes.
        if (!preloadingUrls.add(url)) return

        scope.launch {
            try {
                val http = DefaultHttpDataSource.Factory()
                    .setUserAgent("Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124 Mobile Safari/537.36 SafeBoard/1.0")
                    .setConnectTimeoutMs(15000)
                    .setReadTimeoutMs(25000)
                    .setAllowCrossProtocolRedirects(true)
                    .setDefaultRequestProperties(
                        mapOf(
                            "Accept" to "video/mp4,video/webm,video/*;q=0.9,*/*;q=0.8",
                            "Referer" to referer,
                            "Origin" to originFromReferer(referer)
                        )
                    )
                // A fresh upstream per preload so the caller's referer becomes the Referer and
                // Origin headers of this request only.
                val cds = dataSourceFactory(context.applicationContext, http).createDataSource()
                // Length caps the request at bytes 0 to 6,291,455; a shorter video is simply
                // cached in full.
                val spec = DataSpec.Builder()
                    .setUri(Uri.parse(url))
                    .setLength(PRELOAD_BYTES)
                    .build()
                // cache() blocks this coroutine until the range is stored, copying through a 128
                // KiB buffer with no progress listener.
                CacheWriter(cds, spec, ByteArray(128 * 1024), null).cache()
                Log.d("SafeBoardDebug", "video preload cached url=$url")
            } catch (e: Throwable) {
                Log.w("SafeBoardDebug", "video preload failed url=$url message=${e.message}")
            } finally {
                // Removed in finally so a later call can preload the same URL again after either
                // success or failure.
                preloadingUrls.remove(url)
            }
        }
    }

    private fun originFromReferer(value: String): String {
        return try {
            val u = Uri.parse(value)
            val scheme = u.scheme ?: "https"
            val host = u.host ?: return value
            "$scheme://$host"
        } catch (_: Throwable) { value }
    }
}
