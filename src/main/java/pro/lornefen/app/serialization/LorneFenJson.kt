/*
 * Builds the single Json configuration, together with the serializers it registers for types that
 * kotlinx.serialization has no built-in form for. Model fields marked @Contextual for BigDecimal,
 * Instant or LocalDate are resolved through this module, so they need this instance to decode.
 */
package pro.lornefen.app.serialization

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonUnquotedLiteral
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.modules.SerializersModule

/** The app's one Json: unknown keys ignored, BigDecimal/Instant/LocalDate as contextual types. */
val lorneFenJson: Json = Json {
    ignoreUnknownKeys = true
    // Nulls for non-nullable fields that have defaults, and unknown enum values, fall back to the
    // property's default instead of failing.
    coerceInputValues = true
    serializersModule = SerializersModule {
        contextual(BigDecimal::class, BigDecimalSerializer)
        contextual(Instant::class, stringSerializer("Instant", Instant::parse))
        // Only the first ten characters are parsed, so a full timestamp with a time part decodes
        // as its yyyy-MM-dd prefix.
        contextual(LocalDate::class, stringSerializer("LocalDate") { LocalDate.parse(it.take(10)) })
    }
}

/** A JSON number or string in; an exact unquoted number out. */
object BigDecimalSerializer : KSerializer<BigDecimal> {
    override val descriptor = PrimitiveSerialDescriptor("BigDecimal", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): BigDecimal =
        if (decoder is JsonDecoder) BigDecimal(decoder.decodeJsonElement().jsonPrimitive.content)
        else BigDecimal(decoder.decodeString())
    override fun serialize(encoder: Encoder, value: BigDecimal) =
        if (encoder is JsonEncoder) encoder.encodeJsonElement(JsonUnquotedLiteral(value.toPlainString()))
        else encoder.encodeString(value.toPlainString())
}

private fun <T : Any> stringSerializer(name: String, parse: (String) -> T) = object : KSerializer<T> {
    override val descriptor = PrimitiveSerialDescriptor(name, PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): T = parse(decoder.decodeString())
    override fun serialize(encoder: Encoder, value: T) = encoder.encodeString(value.toString())
}
