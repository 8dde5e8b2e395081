package pro.lornefen.app.data.model.cashflow

import java.math.BigDecimal
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Тело запроса для создания новой транзакции.
 *
 * Поля:
 * - type: тип транзакции
 * - date: дата
 * - amount: сумма транзакции (BigDecimal)
 * - currencyCode: валюта
 * - accountId: ID счёта (обязательно)
 * - categoryId: ID категории (опционально)
 * - subcategoryId: ID подкатегории (опционально)
 * - counterpartyId: ID контрагента (опционально)
 * - projectId: ID проекта (опционально)
 * - directionId: ID направления (опционально)
 * - subprojectId: ID подпроекта (опционально)
 * - comment: комментарий (опционально)
 */
@Serializable
data class CreateTransactionRequest(
    val type: TransactionType,
    val date: String,
    @Contextual
    val amount: BigDecimal,
    val currencyCode: String,
    val accountId: String,
    val categoryId: String? = null,
    val subcategoryId: String? = null,
    val counterpartyId: String? = null,
    val projectId: String? = null,
    val directionId: String? = null,
    val subprojectId: String? = null,
    val comment: String? = null,
)
