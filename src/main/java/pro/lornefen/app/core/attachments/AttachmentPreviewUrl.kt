package pro.lornefen.app.core.attachments

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Полный URL серверного превью вложения.
 *
 * Путь `/api/...` просто дописывается к базовому URL сервера. Любой другой preview_url тоже
 * склеивается с базой, но принимается только если хост результата совпадает с хостом сервера;
 * иначе null.
 */
fun attachmentPreviewUrl(baseUrl: String, previewUrl: String?): String? {
    if (previewUrl.isNullOrBlank()) return null
    val base = baseUrl.trimEnd('/')
    // Paths under /api/ skip the host check and are appended as is.
    if (previewUrl.startsWith("/api/")) return base + previewUrl

    // An unparseable base URL rejects every preview not under /api/.
    val baseHost = base.toHttpUrlOrNull()?.host ?: return null
    val abs = (base + previewUrl).toHttpUrlOrNull() ?: return null
    return if (abs.host == baseHost) abs.toString() else null
}
