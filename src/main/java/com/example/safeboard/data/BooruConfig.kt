/*
 * Holds the fixed, ordered list of board sources the app offers and picks one as the default. Each
 * entry supplies the API host and engine, default, required and suggested tags, and the media host
 * and referer. BooruPost.withProvider copies these media values into each post to resolve relative
 * image paths. Entries that set no engine or apiEndpoint get GELBOORU and index.php from
 * BooruProvider.
 */
package com.example.safeboard.data

/**
 * Source ordering:
 * 1) safebooru (safe)
 * 2) aibooru (ai-generated)
 * 3) gelbooru
 * 4) rule34
 * 5) konachan
 */
object BooruConfig {
    /**
     * Order matters: defaultProvider takes the first entry, so moving safebooru changes the
     * default source. Gelbooru's media base is a separate image host, so relative image paths
     * resolve there rather than against its API host. Rule34 likewise queries one host but serves
     * media and referer from another.
     */
    val providers: List<BooruProvider> = listOf(
        BooruProvider(
            id = "safebooru",
            displayName = "Safebooru",
            baseUrl = "https://safebooru.org/",
            defaultTags = "landscape",
            requiredTags = "rating:safe",
            popularTags = listOf("landscape", "city", "sky", "water", "animal", "night"),
            note = "Safe-by-default example source",
            mediaReferer = "https://safebooru.org/",
            mediaBaseUrl = "https://safebooru.org/"
        ),
        BooruProvider(
            id = "aibooru",
            displayName = "AIBooru",
            baseUrl = "https://aibooru.online/",
            apiEndpoint = "posts.json",
            engine = BooruEngine.DANBOORU,
            defaultTags = "scenery",
            requiredTags = "",
            popularTags = listOf("scenery", "landscape", "sky", "clouds", "digital_media"),
            note = "AI-generated images (Danbooru engine)",
            mediaReferer = "https://aibooru.online/",
            mediaBaseUrl = "https://aibooru.online/"
        ),
        BooruProvider(
            id = "gelbooru",
            displayName = "Gelbooru",
            baseUrl = "https://gelbooru.com/",
            defaultTags = "",
            requiredTags = "",
            popularTags = listOf("landscape", "scenery", "sky", "city", "water", "clouds"),
            note = "Gelbooru source. API credentials are required by many Gelbooru setups.",
            mediaReferer = "https://gelbooru.com/",
            mediaBaseUrl = "https://img3.gelbooru.com/",
            userId = "YOUR_USER_ID",
            apiKey = "YOUR_API_KEY"
        ),
        BooruProvider(
            id = "rule34",
            displayName = "Rule34",
            baseUrl = "https://api.rule34.xxx/",
            defaultTags = "landscape",
            requiredTags = "",
            popularTags = listOf("landscape", "scenery", "background", "city", "sky", "water"),
            note = "Adult-oriented source.",
            mediaReferer = "https://rule34.xxx/",
            mediaBaseUrl = "https://rule34.xxx/",
            userId = "YOUR_USER_ID",
            apiKey = "YOUR_API_KEY"
        ),
        BooruProvider(
            id = "konachan",
            displayName = "Konachan",
            baseUrl = "https://konachan.com/",
            apiEndpoint = "post.json",
            engine = BooruEngine.MOEBOORU,
            defaultTags = "landscape",
            requiredTags = "",
            popularTags = listOf("landscape", "scenery", "background", "city", "sky", "water"),
            note = "Konachan/Moebooru source. Uses /post.json instead of Danbooru /posts.json.",
            mediaReferer = "https://konachan.com/",
            mediaBaseUrl = "https://konachan.com/"
        )
    )

    /**
     * first() throws on an empty list, so providers must keep at least one entry.
     */
    val defaultProvider: BooruProvider = providers.first()
}
