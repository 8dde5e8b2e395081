/*
 * Decodes server lists so that one malformed item drops just that item instead of failing the
 * whole response. The three objects bind the serializer to payment, status history and transaction
 * lists for use on model fields.
 */
package pro.lornefen.app.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import pro.lornefen.app.data.model.approval.ApprovalPayment
import pro.lornefen.app.data.model.approval.ApprovalStatusHistory
import pro.lornefen.app.data.model.cashflow.Transaction

/** Decodes a list element by element and drops the elements that fail; null or non-array → empty. */
open class TolerantListSerializer<T>(private val element: KSerializer<T>) : KSerializer<List<T>> {
    private val list = ListSerializer(element)
    override val descriptor = list.descriptor
    override fun serialize(encoder: Encoder, value: List<T>) = list.serialize(encoder, value)
    override fun deserialize(decoder: Decoder): List<T> {
        // Requires a Json decoder. Elements are decoded with that same Json instance, so its
        // settings and contextual serializers still apply.
        val json = (decoder as JsonDecoder).json
        val array = decoder.decodeJsonElement() as? JsonArray ?: return emptyList()
        // For [valid, broken, valid], the result holds the two valid items in their original
        // order.
        return array.mapNotNull { runCatching { json.decodeFromJsonElement(element, it) }.getOrNull() }
    }
}

object TolerantPaymentListSerializer : TolerantListSerializer<ApprovalPayment>(ApprovalPayment.serializer())
object TolerantStatusHistoryListSerializer : TolerantListSerializer<ApprovalStatusHistory>(ApprovalStatusHistory.serializer())
object TolerantTransactionListSerializer : TolerantListSerializer<Transaction>(Transaction.serializer())
