/*
 * Request body that converts the listed transactions into a transfer with a counterpart account,
 * optionally with a target amount.
 */
package pro.lornefen.app.data.model.cashflow

import java.math.BigDecimal
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * transactionIds is written as originIds, and targetAmount needs a contextual BigDecimal
 * serializer.
 */
@Serializable
data class ConvertToTransferRequest(
    @SerialName("originIds") val transactionIds: List<String>,
    val counterpartAccountId: String,
    @Contextual val targetAmount: BigDecimal? = null,
)
