@file:JvmName("RealAttachmentServiceKt")

package pro.lornefen.app.data.service.real

/**
 * Makes a value safe to use as a file-name path component: neither the server `attachmentId`
 * nor the user-controlled file name is trusted. Any character outside a conservative
 * `[A-Za-z0-9А-Яа-яЁё._-]` allowlist (slash, backslash, NUL, quotes, `?`, …) is coerced to `_`,
 * runs of two or more dots collapse to a single `_`, runs of `_` collapse to one, the result is
 * trimmed of leading/trailing `_`, and only the last [maxLen] characters are kept. An empty result
 * falls back to [fallback] so the cache name never collapses to a bare separator/empty.
 */
internal fun sanitizeCacheComponent(
    raw: String,
    fallback: String,
    maxLen: Int = 80,
): String {
    // Order matters: dot runs and unsafe runs both become `_`, so underscore runs are collapsed
    // after them. For example, "../" becomes "" and then the fallback.
    val sanitized = raw
        .replace(CACHE_COMPONENT_UNSAFE, "_")
        // Neutralize `.` runs (path-traversal sequences like `..`); a single isolated `.` is
        // a legal filename character and is preserved so extensions (".jpg") still survive.
        .replace(CACHE_COMPONENT_DOT_RUN, "_")
        .replace(CACHE_COMPONENT_UNDERSCORE_RUN, "_")
        .trim('_')
        .takeLast(maxLen)
    return sanitized.ifEmpty { fallback }
}

/**
 * The trailing `+` turns a whole run of unsafe characters into one `_`. Cyrillic letters are kept.
 */
private val CACHE_COMPONENT_UNSAFE = Regex("[^A-Za-z0-9А-Яа-яЁё._-]+")

private val CACHE_COMPONENT_DOT_RUN = Regex("\\.{2,}")

private val CACHE_COMPONENT_UNDERSCORE_RUN = Regex("_{2,}")

internal fun cacheFileName(attachmentId: String, fileName: String): String {
    val idPart = sanitizeCacheComponent(attachmentId, fallback = "att")
    val namePart = sanitizeCacheComponent(fileName, fallback = "file")
    // Example: ("42", "my photo.jpg") gives "42-my_photo.jpg".
    return "$idPart-$namePart"
}
