/*
 * A block is either loading, ready with its data, or failed with a message.
 */
package pro.lornefen.app.feature.cashflow.home

/** Per-block load state. */
sealed interface BlockState<out T> {
    /**
     * Typed Nothing so that, with covariant T, one object serves every BlockState type.
     */
    data object Loading : BlockState<Nothing>
    data class Ready<T>(val data: T) : BlockState<T>
    data class Failed(val message: String) : BlockState<Nothing>
}
