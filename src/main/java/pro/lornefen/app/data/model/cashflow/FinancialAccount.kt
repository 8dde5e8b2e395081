package pro.lornefen.app.data.model.cashflow

import java.math.BigDecimal
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Финансовый счёт.
 *
 * Поля:
 *   id              — идентификатор счёта
 *   name            — название счёта
 *   type            — тип счёта
 *   currencyCode    — код валюты
 *   initialBalance  — начальный баланс
 *   isActive        — активен ли счёт
 *   currentBalance  — текущий баланс
 */
@Serializable
data class FinancialAccount(
    val id: String,
    val name: String,
    val type: String? = null,
    val currencyCode: String = "RUB",
    @Contextual
    val initialBalance: BigDecimal = BigDecimal.ZERO,
    val isActive: Boolean = true,
    @Contextual
    val currentBalance: BigDecimal? = null,
)
