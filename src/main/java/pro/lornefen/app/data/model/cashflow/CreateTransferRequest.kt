/*
 * Serializable payload describing a transfer between two accounts, each side with its own amount.
 */
package pro.lornefen.app.data.model.cashflow

import java.math.BigDecimal
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * The Json instance needs a contextual BigDecimal serializer registered, or encoding these amounts
 * throws.
 */
@Serializable
data class CreateTransferRequest(
    val date: String,
    val fromAccountId: String,
    @Contextual val fromAmount: BigDecimal,
    val toAccountId: String,
    @Contextual val toAmount: BigDecimal,
    @Contextual val exchangeRate: BigDecimal? = null,
    val rateSource: String? = null,
    val description: String? = null,
)
