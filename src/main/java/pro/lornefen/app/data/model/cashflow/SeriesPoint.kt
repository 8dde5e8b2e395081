package pro.lornefen.app.data.model.cashflow

import java.math.BigDecimal
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/** Точка временного ряда остатка. */
@Serializable
data class SeriesPoint(
    val date: String,
    @Contextual val balance: BigDecimal,
)
