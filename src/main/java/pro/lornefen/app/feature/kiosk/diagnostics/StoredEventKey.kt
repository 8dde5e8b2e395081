/*
 * Maps an index to the non-null key(items[index]); indexes outside the list throw
 * IndexOutOfBoundsException.
 */
package pro.lornefen.app.feature.kiosk.diagnostics

import pro.lornefen.app.data.model.kiosk.StoredEvent

private class StoredEventKey(
    private val key: (StoredEvent) -> Any,
    private val items: List<StoredEvent>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
