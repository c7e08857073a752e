/*
 * get builds the one player on first use and afterwards reloads it in place when the key changes.
 * The pause and release methods share that state under the object's lock, and after releaseAll the
 * next get builds a fresh player.
 */
package com.example.safeboard

import android.content.Context
import android.util.Log

// Single shared player for the whole app.
// Opening another video loads it into the existing player instead of creating a new one.
internal object VideoPlayerPool {
    private var activeKey: String? = null
    private var activePlayer: SafeBoardExoVideoPlayer? = null

    @Synchronized
    fun get(context: Context, url: String, referer: String): SafeBoardExoVideoPlayer {
        // The key joins referer and URL, so the same URL with a different referer still triggers a
        // reload.
        val key = "$referer|$url"
        val current = activePlayer
        if (current != null) {
            if (activeKey != key) {
                activeKey = key
                current.load(url, referer)
            }
            return current
        }

        activeKey = key
        val player = SafeBoardExoVideoPlayer(context, url, referer)
        Log.d("SafeBoardDebug", "media3 global player create once url=$url referer=$referer")
        activePlayer = player
        return player
    }

    @Synchronized
    fun pauseOthers(active: SafeBoardExoVideoPlayer) {
        // The identity check means passing the held player itself pauses nothing.
        activePlayer?.takeIf { it !== active }?.pause()
    }

    @Synchronized
    fun pauseAll() {
        activePlayer?.pause()
    }

    @Synchronized
    fun releaseAll() {
        activePlayer?.release()
        activePlayer = null
        activeKey = null
    }
}
