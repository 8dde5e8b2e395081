/*
 * Contract for a log of operator-attention items that are added, listed, counted and resolved by
 * id.
 */
package pro.lornefen.app.data.kiosk

import pro.lornefen.app.data.model.kiosk.AttentionItem

/** Журнал элементов, требующих внимания оператора. */
interface AttentionLog {
    fun add(item: AttentionItem)
    fun all(): List<AttentionItem>
    fun resolve(id: String)
    fun count(): Int
}
