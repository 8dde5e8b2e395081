/*
 * Serializable snapshot of one account, holding its balance, pending count and a list of series
 * points for display or transfer.
 */
package pro.lornefen.app.data.model.cashflow

import java.math.BigDecimal
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Fields absent from input take their defaults; the BigDecimal balance needs a contextual
 * serializer registered in the serializers module.
 */
@Serializable
data class AccountWithSeries(
    val id: String,
    val name: String,
    val type: String? = null,
    val currencyCode: String = "RUB",
    @Contextual val currentBalance: BigDecimal? = null,
    val pendingCount: Int = 0,
    val series: List<SeriesPoint> = emptyList(),
    val isActive: Boolean = true,
)
