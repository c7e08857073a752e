/*
 * Describes one board source. The clean* getters normalize its URLs to end with a slash, and the
 * referer and media base fall back to the base URL when unset.
 */
package com.example.safeboard.data

data class BooruProvider(
    val id: String,
    val displayName: String,
    val baseUrl: String,
    val apiEndpoint: String = "index.php",
    val engine: BooruEngine = BooruEngine.GELBOORU,
    val defaultTags: String = "landscape",
    val requiredTags: String = "",
    val popularTags: List<String> = emptyList(),
    val note: String = "",
    val mediaReferer: String? = null,
    val mediaBaseUrl: String? = null,
    // Optional auth keys for sources that require account credentials for data access.
    val userId: String? = null,
    val apiKey: String? = null
) {
    val cleanBaseUrl: String get() = baseUrl.ensureTrailingSlash()
    val cleanMediaReferer: String get() = (mediaReferer ?: cleanBaseUrl).ensureTrailingSlash()
    val cleanMediaBaseUrl: String get() = (mediaBaseUrl ?: cleanBaseUrl).ensureTrailingSlash()
}

private fun String.ensureTrailingSlash(): String =
    if (endsWith("/")) this else "$this/"
