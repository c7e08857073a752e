package com.example.safeboard.data

/**
 * API families used by Booru-like boards.
 */
enum class BooruEngine {
    /**
     * This is the engine BooruProvider uses when none is given.
     */
    GELBOORU,
    DANBOORU,
    MOEBOORU
}
