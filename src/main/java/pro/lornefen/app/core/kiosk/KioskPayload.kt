/*
 * Reads a pass QR string: decode turns it into bytes (Base64 by default), which are read as UTF-8
 * JSON. That JSON's string field data holds a second JSON object with profileId, orgMembershipId
 * and a numeric timestamp. The helpers return null for a missing, wrong-typed or blank field, and
 * parseKioskPayload maps that result, or any decode or parse exception, to null.
 */
package pro.lornefen.app.core.kiosk

import android.util.Base64
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Данные QR пропуска.
 */
data class KioskPayload(
    val profileId: String,
    val orgMembershipId: String,
    val timestamp: Long,
    /** Исходная строка QR. */
    val raw: String,
)

/**
 * Extra keys are ignored.
 */
private val kioskJson = Json { ignoreUnknownKeys = true }

internal fun defaultBase64Decode(raw: String): ByteArray =
    Base64.decode(raw, Base64.DEFAULT)

private fun JsonObject.requireNonBlankString(key: String): String? {
    val primitive = this[key]?.jsonPrimitive ?: return null
    // A number or boolean under the key counts as missing.
    if (!primitive.isString) return null
    return primitive.content.takeIf { it.isNotBlank() }
}

private fun JsonObject.requireNumber(key: String): Long? {
    val primitive = this[key]?.jsonPrimitive ?: return null
    // A quoted "42" is rejected, and a fraction like 1.5 fails toLongOrNull.
    if (primitive.isString) return null
    return primitive.content.toLongOrNull()
}

fun parseKioskPayload(
    raw: String,
    decode: (String) -> ByteArray = ::defaultBase64Decode,
): KioskPayload? {
    if (raw.isBlank()) return null
    // jsonObject throws on a non-object element, and getOrNull turns that into null.
    return runCatching {
        val outerJson = decode(raw).toString(Charsets.UTF_8)
        val outer = kioskJson.parseToJsonElement(outerJson).jsonObject
        val innerJson = outer.requireNonBlankString("data") ?: return@runCatching null
        val inner = kioskJson.parseToJsonElement(innerJson).jsonObject

        val profileId = inner.requireNonBlankString("profileId") ?: return@runCatching null
        val orgMembershipId = inner.requireNonBlankString("orgMembershipId") ?: return@runCatching null
        val timestamp = inner.requireNumber("timestamp") ?: return@runCatching null

        KioskPayload(
            profileId = profileId,
            orgMembershipId = orgMembershipId,
            timestamp = timestamp,
            raw = raw,
        )
    }.getOrNull()
}
