package pro.lornefen.app.data.model.cashflow

import java.math.BigDecimal
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Transferencia entre cuentas.
 */
@Serializable
data class TransferInfo(
    val id: String,
    @Contextual
    val fromAmount: BigDecimal = BigDecimal.ZERO,
    @Contextual
    val toAmount: BigDecimal = BigDecimal.ZERO,
    val fromCurrency: String? = null,
    val toCurrency: String? = null,
    val fromAccount: TransferAccountRef? = null,
    val toAccount: TransferAccountRef? = null,
)
