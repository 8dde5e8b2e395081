/*
 * Maps an index to contentType(items[index]); an index outside the list throws
 * IndexOutOfBoundsException.
 */
package pro.lornefen.app.feature.kiosk.diagnostics

import pro.lornefen.app.data.model.kiosk.AttentionItem

private class AttentionItemContentType(
    private val contentType: (AttentionItem) -> Any?,
    private val items: List<AttentionItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
