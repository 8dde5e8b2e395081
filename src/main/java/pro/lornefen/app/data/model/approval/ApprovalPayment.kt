/*
 * Holds one approval-linked payment as an immutable serializable value, where the nullable fields
 * default to null when omitted.
 */
package pro.lornefen.app.data.model.approval

import java.math.BigDecimal
import java.time.Instant
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * The contextual BigDecimal and Instant fields need serializers registered in the format's
 * SerializersModule, or encoding and decoding fail.
 */
@Serializable
data class ApprovalPayment(
    val id: String,
    val approvalId: String,
    @Contextual val amount: BigDecimal,
    val currencyCode: String,
    val accountId: String? = null,
    val isPaid: Boolean,
    @Contextual val paidAt: Instant? = null,
    val transactionId: String? = null,
    val isLoan: Boolean,
    @Contextual val createdAt: Instant,
    @Contextual val updatedAt: Instant
)
