/*
 * Models one post decoded from any of the three engines' JSON, using Gson alternate names to map
 * differing field names onto one shape. withProvider later attaches the source's URLs. Derived
 * getters build ordered, deduplicated lists of candidate URLs that a loader can try in turn. A
 * post is treated as video or image by file extension, and animated images are ordered differently
 * from still ones. Relative paths are resolved against the provider or media base. Gelbooru-like
 * posts also get URLs rebuilt from directory and image, and their videos get CDN mirror variants.
 * Provider fields should be set before reading any URL getter, or the safebooru fallback host is
 * used.
 */
package com.example.safeboard.data

import android.net.Uri
import com.google.gson.annotations.SerializedName
import java.util.Locale

private val VIDEO_EXTENSIONS = setOf("mp4", "webm", "mkv", "mov", "m4v")
private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "gif", "apng")
private val ANIMATED_IMAGE_EXTENSIONS = setOf("gif", "apng")

/**
 * When a JSON object carries several names mapped to one field, Gson keeps the value read last.
 * For Danbooru, that means only one of the tag_string variants survives.
 */
data class BooruPost(
    val id: Long,
    @SerializedName(value = "tags", alternate = ["tag_string", "tag_string_general", "tag_string_artist", "tag_string_character", "tag_string_copyright", "tag_string_meta", "tag_list", "cached_tags"])
    val tags: String? = null,
    val rating: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    @SerializedName(value = "file_url", alternate = ["fileUrl", "file"])
    val fileUrl: String? = null,
    @SerializedName(value = "preview_url", alternate = ["preview_file_url", "previewUrl", "thumbnail_url", "thumbnail"])
    val previewUrl: String? = null,
    @SerializedName(value = "sample_url", alternate = ["sample_file_url", "large_file_url", "large_url", "jpeg_url", "sampleUrl"])
    val sampleUrl: String? = null,
    @SerializedName(value = "file_ext", alternate = ["extension", "ext"])
    val fileExt: String? = null,
    @SerializedName("source")
    val sourcePage: String? = null,
    @SerializedName("directory")
    val directory: String? = null,
    @SerializedName("image")
    val imageFileName: String? = null,
    @SerializedName(value = "owner", alternate = ["author", "uploader", "uploader_name", "creator", "creator_name", "user_name", "username"])
    val authorName: String? = null,
    @SerializedName(value = "avatar_url", alternate = ["avatar", "profile_image_url", "profile_image", "user_avatar", "icon_url"])
    val authorAvatarUrl: String? = null,
    val providerId: String = "",
    val providerBaseUrl: String = "",
    val providerName: String = "",
    val providerMediaReferer: String = "",
    val providerMediaBaseUrl: String = ""
) {
    // Example: authorName is blank and tags is "sky artist:foo". The fallback chain returns "foo",
    // and the fixed literal is used only when neither source yields text.
    val displayAuthor: String
        get() = authorName
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: tags
            ?.split(" ")
            ?.firstOrNull { it.startsWith("artist:") }
            ?.substringAfter(':')
            ?.takeIf { it.isNotBlank() }
            ?: "Unbekannt"

    // Returns the uppercased first character of displayAuthor, e.g. "foo" gives "F".
    val authorInitial: String
        get() = displayAuthor
            .trim()
            .firstOrNull()
            ?.uppercaseChar()
            ?.toString()
            ?: "?"

    // Null when no candidate survives filtering, e.g. a video post with no resolvable video URL.
    val mediaUrl: String?
        get() = mediaCandidates.firstOrNull()

    val bestImageUrl: String?
        get() = imageCandidates.firstOrNull()

    val thumbnailUrl: String?
        get() = thumbnailCandidates.firstOrNull()

    // Relative avatar paths resolve against the media base rather than the API base.
    // Video-extension URLs are dropped.
    val authorAvatarCandidates: List<String>
        get() = listOfNotNull(
            absoluteUrl(authorAvatarUrl, useMediaBaseForRelative = true)
        )
            .filterNot { hasExtension(it, VIDEO_EXTENSIONS) }
            .uniqueUrls()

    val mediaCandidates: List<String>
        get() = if (isVideo) videoCandidates else imageCandidates

    // fileUrl is resolved twice, against the API base and the media base, because either host may
    // serve the relative path. Only URLs ending in a video extension remain.
    val videoCandidates: List<String>
        get() = buildList<String?> {
            add(absoluteUrl(fileUrl))
            add(absoluteUrl(fileUrl, useMediaBaseForRelative = true))
            add(mediaUrlFromSourcePage())
            add(legacyFileUrl())
            addAll(gelbooruCdnFallbackUrls(fileUrl))
            addAll(gelbooruCdnFallbackUrls(legacyFileUrl()))
        }.filterNotNull()
            .filter { hasExtension(it, VIDEO_EXTENSIONS) }
            .uniqueUrls()

    // Animated posts try the original file first. The rebuilt sample and thumbnail names always
    // end in .jpg, which would lose the animation.
    val imageCandidates: List<String>
        get() = if (isAnimatedImage) {
            listOfNotNull(
                absoluteUrl(fileUrl),
                legacyFileUrl(),
                mediaUrlFromSourcePage(),
                absoluteUrl(sampleUrl),
                legacySampleUrl(),
                absoluteUrl(previewUrl),
                legacyThumbnailUrl()
            )
        } else {
            // Still images prefer the sample. The source page is tried last and only counts when
            // it points straight at a media file.
            listOfNotNull(
                absoluteUrl(sampleUrl),
                absoluteUrl(fileUrl),
                legacySampleUrl(),
                legacyFileUrl(),
                absoluteUrl(previewUrl),
                legacyThumbnailUrl(),
                mediaUrlFromSourcePage()
            )
        }.filterNot { hasExtension(it, VIDEO_EXTENSIONS) }
            .uniqueUrls()

    // Ordered smallest-first: preview, then sample, then full file, each with its rebuilt
    // Gelbooru-style fallback.
    val thumbnailCandidates: List<String>
        get() = listOfNotNull(
            absoluteUrl(previewUrl),
            legacyThumbnailUrl(),
            absoluteUrl(sampleUrl),
            legacySampleUrl(),
            absoluteUrl(fileUrl),
            legacyFileUrl()
        ).filterNot { hasExtension(it, VIDEO_EXTENSIONS) }
            .uniqueUrls()

    val isAnimatedImage: Boolean
        get() = listOfNotNull(fileExt, imageFileName, fileUrl, sampleUrl, previewUrl, sourcePage)
            .any { candidate -> extension(candidate) in ANIMATED_IMAGE_EXTENSIONS }

    // When true, mediaCandidates switches entirely to videoCandidates.
    val isVideo: Boolean
        get() = listOfNotNull(fileExt, imageFileName, fileUrl, sampleUrl, previewUrl)
            .any { candidate -> extension(candidate) in VIDEO_EXTENSIONS }

    // Returns a copy. The clean* getters guarantee a trailing slash on each stored URL.
    fun withProvider(provider: BooruProvider): BooruPost = copy(
        providerId = provider.id,
        providerBaseUrl = provider.cleanBaseUrl,
        providerName = provider.displayName,
        providerMediaReferer = provider.cleanMediaReferer,
        providerMediaBaseUrl = provider.cleanMediaBaseUrl
    )

    fun withProviderBaseUrl(baseUrl: String): BooruPost = copy(providerBaseUrl = baseUrl)

    private fun absoluteUrl(value: String?, useMediaBaseForRelative: Boolean = false): String? {
        val cleanValue = value?.trim().orEmpty()
        if (cleanValue.isBlank()) return null

        // Trailing slashes are trimmed so the join below inserts exactly one.
        val baseUrl = providerBaseUrl.ifBlank { "https://safebooru.org/" }.trimEnd('/')
        val mediaBase = providerMediaBaseUrl.ifBlank { baseUrl }.trimEnd('/')
        // Known media folders, with or without a leading slash, are served from the media host
        // even when the caller did not ask for it.
        val isSiteRelativeMediaPath = listOf("/images/", "/samples/", "/thumbnails/", "images/", "samples/", "thumbnails/")
            .any { cleanValue.startsWith(it) }
        val relativeBase = if (useMediaBaseForRelative || isSiteRelativeMediaPath) mediaBase else baseUrl
        return when {
            cleanValue.startsWith("http://") || cleanValue.startsWith("https://") -> cleanValue
            cleanValue.startsWith("//") -> "https:$cleanValue"
            cleanValue.startsWith("/") -> "$relativeBase$cleanValue"
            else -> "$relativeBase/$cleanValue"
        }
    }

    // Gelbooru-like posts can be located from their directory and image name alone.
    private fun legacyFileUrl(): String? {
        // Slashes are trimmed so a directory like "/ab/cd/" joins cleanly as "ab/cd".
        val cleanDirectory = directory?.trim('/').orEmpty()
        val cleanFileName = imageFileName.orEmpty()
        if (!isGelbooruLike || cleanDirectory.isBlank() || cleanFileName.isBlank()) return null
        return "${mediaBase()}images/$cleanDirectory/$cleanFileName"
    }

    private fun legacySampleUrl(): String? {
        val cleanDirectory = directory?.trim('/').orEmpty()
        val cleanFileName = imageFileName.orEmpty()
        if (!isGelbooruLike || cleanDirectory.isBlank() || cleanFileName.isBlank()) return null
        // substringBeforeLast keeps the whole name when there is no dot. Example: directory
        // "ab/cd" and image "xyz.png" give ".../samples/ab/cd/sample_xyz.jpg".
        val stemName = cleanFileName.substringBeforeLast('.', cleanFileName)
        return "${mediaBase()}samples/$cleanDirectory/sample_$stemName.jpg"
    }

    private fun legacyThumbnailUrl(): String? {
        val cleanDirectory = directory?.trim('/').orEmpty()
        val cleanFileName = imageFileName.orEmpty()
        if (!isGelbooruLike || cleanDirectory.isBlank() || cleanFileName.isBlank()) return null
        val stemName = cleanFileName.substringBeforeLast('.', cleanFileName)
        return "${mediaBase()}thumbnails/$cleanDirectory/thumbnail_$stemName.jpg"
    }

    // Always ends with a slash, because the legacy builders append "images/", "samples/" or
    // "thumbnails/" directly.
    private fun mediaBase(): String {
        val cleanBase = providerMediaBaseUrl
            .ifBlank {
                when {
                    // Fixed hosts for these ids apply only when no media base was attached.
                    providerId.equals("gelbooru", ignoreCase = true) -> "https://img3.gelbooru.com/"
                    providerId.equals("rule34", ignoreCase = true) -> "https://rule34.xxx/"
                    else -> providerBaseUrl.ifBlank { "https://safebooru.org/" }
                }
            }
        return if (cleanBase.endsWith("/")) cleanBase else "$cleanBase/"
    }

    private fun mediaUrlFromSourcePage(): String? {
        val source = sourcePage?.trim().orEmpty()
        if (source.isBlank()) return null
        // The query is stripped and the text lowercased only for the extension test. The original
        // source string is what gets resolved.
        val cleanSource = source.substringBefore('?').lowercase(Locale.ROOT)
        val isMediaFile = (VIDEO_EXTENSIONS + IMAGE_EXTENSIONS).any { extension -> cleanSource.endsWith(".$extension") }
        return source.takeIf { isMediaFile }?.let { absoluteUrl(it, useMediaBaseForRelative = true) }
    }

    // Videos on Gelbooru-like hosts are mirrored on several CDN hosts under the same path.
    private fun gelbooruCdnFallbackUrls(value: String?): List<String> {
        // Only Gelbooru-like video files whose path starts with images/ produce mirrors.
        if (!isGelbooruLike || value.isNullOrBlank()) return emptyList()
        val absolute = absoluteUrl(value, useMediaBaseForRelative = true) ?: return emptyList()
        if (!hasExtension(absolute, VIDEO_EXTENSIONS)) return emptyList()
        // If parsing fails or yields no path, this falls back to the text after "gelbooru.com/".
        // When that is absent, the result is empty and the images/ check rejects it.
        val encodedPath = runCatching {
            Uri.parse(absolute).encodedPath?.trimStart('/')?.takeIf { it.isNotBlank() }
        }.getOrNull() ?: absolute.substringAfter("gelbooru.com/", "")
        if (!encodedPath.startsWith("images/")) return emptyList()
        return listOf(
            "https://img3.gelbooru.com/$encodedPath",
            "https://img4.gelbooru.com/$encodedPath",
            "https://img2.gelbooru.com/$encodedPath",
            "https://img1.gelbooru.com/$encodedPath",
            "https://video-cdn1.gelbooru.com/$encodedPath",
            "https://video-cdn2.gelbooru.com/$encodedPath",
            "https://video-cdn3.gelbooru.com/$encodedPath",
            "https://video-cdn4.gelbooru.com/$encodedPath"
        )
    }

    // Matches by id or by a substring of the base URL, so any rule34 or gelbooru host counts.
    private val isGelbooruLike: Boolean
        get() = providerId.equals("gelbooru", ignoreCase = true) ||
            providerBaseUrl.contains("gelbooru", ignoreCase = true) ||
            providerId.equals("rule34", ignoreCase = true) ||
            providerBaseUrl.contains("rule34", ignoreCase = true)

    // Trims entries, drops blank ones and keeps the first occurrence of each URL, so the priority
    // order is preserved.
    private fun List<String>.uniqueUrls(): List<String> = asSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .toList()

    // A name with no dot yields an empty string, which matches no extension set.
    private fun extension(name: String): String {
        return name
            .substringBefore('?')
            .substringAfterLast('.', "")
            .lowercase(Locale.ROOT)
            .trim()
    }

    private fun hasExtension(name: String, extensions: Set<String>): Boolean {
        return extension(name) in extensions
    }
}
