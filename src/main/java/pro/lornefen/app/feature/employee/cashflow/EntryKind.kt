/*
 * Kinds of cashflow entry, each carrying its on-screen label.
 */
package pro.lornefen.app.feature.employee.cashflow

enum class EntryKind(val label: String) {
    EXPENSE("Расход"), INCOME("Доход"), TRANSFER("Перевод"),
}
