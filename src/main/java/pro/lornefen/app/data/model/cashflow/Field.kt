package pro.lornefen.app.data.model.cashflow

/** Tri-state semantics for optional updatable fields. */
sealed class Field<out T> {
    data class Set<T>(val value: T) : Field<T>()
    /**
     * Typed as Nothing, so with out T these fit every Field<T>.
     */
    data object Keep : Field<Nothing>()
    data object Clear : Field<Nothing>()
}
