/*
 * Maps an index to contentType(items[index]) for stored events; an out-of-range index throws
 * IndexOutOfBoundsException.
 */
package pro.lornefen.app.feature.kiosk.diagnostics

import pro.lornefen.app.data.model.kiosk.StoredEvent

private class StoredEventContentType(
    private val contentType: (StoredEvent) -> Any?,
    private val items: List<StoredEvent>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
