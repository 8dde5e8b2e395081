package pro.lornefen.app.feature.cashflow.home

import java.math.BigDecimal
import java.math.RoundingMode
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.data.model.cashflow.TransactionType
import pro.lornefen.app.data.model.reference.Category

/**
 * Доли расходов по категориям из уже загруженного списка движений.
 *
 * Берём только реальные расходы ([TransactionType.EXPENSE], не перевод), в одной валюте —
 * доминирующей по числу движений. Движения в других валютах отбрасываются; их коды возвращает
 * [otherExpenseCurrencies]. Категория берётся из самой транзакции ([Transaction.category]).
 * [TransactionType.INCOME] сюда не попадает: учитываются только расходы.
 */

const val NO_CATEGORY_LABEL: String = "Без статьи"

/**
 * Transfers are excluded even when their type is EXPENSE.
 */
private fun Transaction.isPlainExpense(): Boolean =
    type == TransactionType.EXPENSE && !isTransfer

/**
 * Валюта расходов с наибольшим числом движений; при равенстве — первая встреченная.
 * Не-расходы и переводы в счёт не входят. При пустом/без-расходном списке — "RUB", чтобы функция
 * всегда возвращала валидный код.
 */
fun dominantExpenseCurrency(items: List<Transaction>): String =
    items
        .asSequence()
        .filter { it.isPlainExpense() }
        .groupingBy { it.currencyCode }
        .eachCount()
        .maxByOrNull { it.value }
        ?.key ?: "RUB"

/**
 * Коды валют расходов, отличных от [currency], без дублей, по возрастанию.
 * Пустой список, если все расходы в одной валюте.
 */
fun otherExpenseCurrencies(items: List<Transaction>, currency: String): List<String> =
    items
        .asSequence()
        .filter { it.isPlainExpense() && it.currencyCode != currency }
        .map { it.currencyCode }
        .distinct()
        .sorted()
        .toList()

/**
 * Разбивка расходов по категориям в пределах [dominantExpenseCurrency(items)]. Доли считаются от
 * суммы расходов в этой валюте; расходы в других валютах отброшены и названы в
 * [otherExpenseCurrencies]. Пустой список, если в доминирующей валюте нет положительной суммы.
 */
fun expensesByCategory(items: List<Transaction>): List<CategoryShare> {
    // With no plain expenses this gives "RUB", the filter below leaves nothing, and the total
    // stays zero.
    val currency = dominantExpenseCurrency(items)
    val expenses = items.filter { it.isPlainExpense() && it.currencyCode == currency }
    val total = expenses.fold(BigDecimal.ZERO) { acc, tx -> acc + tx.amount }
    // Returning here on a zero total also keeps divide() below from dividing by zero.
    if (total.signum() <= 0) return emptyList()

    // Группируем по id категории из транзакции; движения без категории попадают в группу с id null.
    // Явный тип узкий (String?), чтобы groupBy выбрал groupBy(selector), а не перегрузку с
    // valueTransform.
    val grouped = expenses.groupBy<Transaction, String?> { it.category?.id }
    // Groups are ordered by amount descending, then by name, so the smallest group comes last and
    // absorbs the remainder.
    val shares = grouped.map { (categoryId, txs) ->
        val amount = txs.fold(BigDecimal.ZERO) { acc, tx -> acc + tx.amount }
        // Берём первое непустое имя категории в группе; если его нет ни у одной транзакции —
        // NO_CATEGORY_LABEL.
        val name = txs.firstNotNullOfOrNull { it.category?.name } ?: NO_CATEGORY_LABEL
        // The share is rounded to 6 decimal places with HALF_UP before conversion to Double.
        CategoryShare(
            categoryId = categoryId,
            categoryName = name,
            amount = amount,
            share = amount.divide(total, 6, RoundingMode.HALF_UP).toDouble(),
        )
    }.sortedWith(compareByDescending<CategoryShare> { it.amount }.thenBy { it.categoryName })
    if (shares.isEmpty()) return emptyList()

    // Остаток до 1.0 переносим на последний сегмент, чтобы сумма долей была ровно 1.0
    // несмотря на округление. Остальные статьи остаются долями от общей суммы расходов.
    val headShare = shares.dropLast(1).sumOf { it.share }
    // The last segment takes the rounding remainder so the shares add to 1.0. For example, three
    // equal amounts give 0.333333 each, and the last becomes 1.0 − 0.666666 = 0.333334.
    return shares.dropLast(1) + shares.last().copy(share = 1.0 - headShare)
}
