package pro.lornefen.app.data.kiosk

import java.io.File

import pro.lornefen.app.data.model.kiosk.AttentionItem

/**
 * Журнал внимания на [JsonlStore]. Все изменения идут через [JsonlStore.mutate],
 * поэтому дедуп по id и разрешение записи атомарны.
 */
class JsonlAttentionLog(file: File) : AttentionLog {
    private val store = JsonlStore(file, AttentionItem.serializer())

    override fun add(item: AttentionItem) {
        // A repeated id is dropped, so re-adding an unresolved item keeps the first copy and its
        // position.
        store.mutate { current -> if (current.any { it.id == item.id }) current else current + item }
    }

    override fun all(): List<AttentionItem> = store.readAll()

    override fun resolve(id: String) {
        // An unknown id still rewrites the file, with the same contents.
        store.mutate { current -> current.filter { it.id != id } }
    }

    /**
     * Reads the whole file on each call; the count is not cached.
     */
    override fun count(): Int = all().size
}
