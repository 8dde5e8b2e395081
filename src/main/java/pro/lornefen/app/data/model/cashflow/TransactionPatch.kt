/*
 * Builds the JSON body for a partial transaction update, so that only the fields meant to change
 * are sent. The plain nullable fields are written when non-null and skipped when null, so they can
 * never be cleared. The Field-typed fields go through putField, which tells keep, clear and set
 * apart. isEmpty rebuilds the body and checks that it has no keys.
 */
package pro.lornefen.app.data.model.cashflow

import java.math.BigDecimal
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonUnquotedLiteral
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Patch-семантика: ключ поля в теле = «установить»,
 * `null` = «очистить», отсутствие = «не трогать». [Field] явно различает три
 * состояния; поля, оставшиеся [Field.Keep], в тело НЕ попадают —
 * ничего случайно не сотрётся.
 */
data class TransactionPatch(
    val type: TransactionType? = null,
    val date: String? = null,
    val amount: BigDecimal? = null,
    val accountId: String? = null,
    val currencyCode: String? = null,
    val categoryId: Field<String> = Field.Keep,
    val subcategoryId: Field<String> = Field.Keep,
    val counterpartyId: Field<String> = Field.Keep,
    val projectId: Field<String> = Field.Keep,
    val directionId: Field<String> = Field.Keep,
    val subprojectId: Field<String> = Field.Keep,
    val comment: Field<String> = Field.Keep,
) {
    /** true → менять нечего. */
    val isEmpty: Boolean get() = toJson().isEmpty()

    fun toJson(): JsonObject = buildJsonObject {
        // Any value other than INCOME is written as "expense". The mapping is spelled out here
        // rather than taken from the enum's SerialName.
        type?.let { put("type", if (it == TransactionType.INCOME) "income" else "expense") }
        date?.let { put("date", it) }
        // toPlainString avoids exponent notation, so 1E+3 is written as 1000. The unquoted literal
        // sends the amount as a JSON number, not as a string.
        amount?.let { put("amount", JsonUnquotedLiteral(it.toPlainString())) }
        accountId?.let { put("accountId", it) }
        currencyCode?.let { put("currencyCode", it) }
        putField("categoryId", categoryId)
        putField("subcategoryId", subcategoryId)
        putField("counterpartyId", counterpartyId)
        putField("projectId", projectId)
        putField("directionId", directionId)
        putField("subprojectId", subprojectId)
        putField("comment", comment)
    }
}

/**
 * Keep writes nothing, so the server leaves the field as it is, while Clear writes an explicit
 * null.
 */
private fun JsonObjectBuilder.putField(key: String, field: Field<String>) {
    when (field) {
        Field.Keep -> Unit // не трогаем — ключ в тело не идёт вовсе
        Field.Clear -> put(key, JsonNull)
        is Field.Set -> put(key, field.value)
    }
}
