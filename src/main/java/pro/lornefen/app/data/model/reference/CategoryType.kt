/*
 * Enumerates the two kinds of category.
 */
package pro.lornefen.app.data.model.reference

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded data uses the lowercase SerialName values, not the constant names.
 */
@Serializable
enum class CategoryType {
    @SerialName("income") INCOME,
    @SerialName("expense") EXPENSE,
}
