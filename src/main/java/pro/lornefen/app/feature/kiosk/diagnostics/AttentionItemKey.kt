/*
 * Maps an index to the non-null key(items[index]); indexes outside the list throw
 * IndexOutOfBoundsException.
 */
package pro.lornefen.app.feature.kiosk.diagnostics

import pro.lornefen.app.data.model.kiosk.AttentionItem

private class AttentionItemKey(
    private val key: (AttentionItem) -> Any,
    private val items: List<AttentionItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
