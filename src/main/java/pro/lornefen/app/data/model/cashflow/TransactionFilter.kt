/*
 * Holds optional cash-flow transaction filter fields and turns them into a query-parameter map
 * that keeps only valid values. The emptiness check and the active count are both taken from that
 * map, so a blank id, an unknown type or an unparseable date counts as not set.
 */
package pro.lornefen.app.data.model.cashflow

import java.time.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class TransactionFilter(
    val type: String? = null,           // "income" | "expense"
    val accountId: String? = null,
    val categoryId: String? = null,
    val subcategoryId: String? = null,
    val counterpartyId: String? = null,
    val subprojectId: String? = null,
    val dateFrom: String? = null,       // ISO-8601 "yyyy-MM-dd"
    val dateTo: String? = null,         // ISO-8601 "yyyy-MM-dd"
) {
    fun isEmpty(): Boolean = toQueryMap().isEmpty()

    fun getActiveCount(): Int = toQueryMap().size

    /**
     * Each field is put under its own property name only when it passes its check; null fields are
     * skipped.
     */
    fun toQueryMap(): Map<String, String> = buildMap {
        // The match is case-sensitive, so "Income" is dropped.
        type?.takeIf { it in VALID_TYPES }?.let { put("type", it) }
        accountId?.takeIf { it.isNotBlank() }?.let { put("accountId", it) }
        categoryId?.takeIf { it.isNotBlank() }?.let { put("categoryId", it) }
        subcategoryId?.takeIf { it.isNotBlank() }?.let { put("subcategoryId", it) }
        counterpartyId?.takeIf { it.isNotBlank() }?.let { put("counterpartyId", it) }
        subprojectId?.takeIf { it.isNotBlank() }?.let { put("subprojectId", it) }
        dateFrom?.takeIf { isIsoDate(it) }?.let { put("dateFrom", it) }
        dateTo?.takeIf { isIsoDate(it) }?.let { put("dateTo", it) }
    }

    companion object {
        val VALID_TYPES = setOf("income", "expense")
        /**
         * LocalDate.parse expects ISO yyyy-MM-dd, and any parse exception becomes false instead of
         * propagating.
         */
        fun isIsoDate(s: String): Boolean =
            runCatching { LocalDate.parse(s); true }.getOrDefault(false)
    }
}
