/*
 * Lists the two transaction kinds, serialized as lowercase "income" and "expense".
 */
package pro.lornefen.app.data.model.cashflow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TransactionType {
    @SerialName("income") INCOME,
    @SerialName("expense") EXPENSE,
}
