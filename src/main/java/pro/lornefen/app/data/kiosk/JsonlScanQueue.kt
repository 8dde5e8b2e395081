/*
 * Keeps offline scans in a JSONL file as a FIFO queue. Every change reads the whole list,
 * transforms it and rewrites the file inside one JsonlStore.mutate call. Each read takes a fresh
 * snapshot.
 */
package pro.lornefen.app.data.kiosk

import java.io.File

import pro.lornefen.app.data.model.kiosk.QueuedScan

/**
 * Очередь офлайн-сканов на [JsonlStore]. Все мутации идут через [JsonlStore.mutate]
 * (один критсек, одна атомарная перезапись); дедуп по clientEventId.
 */
class JsonlScanQueue(file: File) : ScanQueue {
    private val store = JsonlStore(file, QueuedScan.serializer())

    /**
     * A scan whose clientEventId is already queued is ignored, so enqueuing the same event twice
     * keeps one entry.
     */
    override fun enqueue(item: QueuedScan) {
        store.mutate { current ->
            if (current.any { it.clientEventId == item.clientEventId }) current else current + item
        }
    }

    /**
     * head and size each read the file separately, so two calls may see different snapshots.
     */
    override fun head(): QueuedScan? = all().firstOrNull()

    override fun all(): List<QueuedScan> = store.readAll()

    override fun size(): Int = all().size

    override fun remove(clientEventId: String) {
        store.mutate { current -> current.filter { it.clientEventId != clientEventId } }
    }

    override fun markFailed(clientEventId: String, reason: String) {
        store.mutate { current ->
            current.map {
                // Only the matching entry gets attempts plus one and a new lastError. An unknown
                // id leaves the entries unchanged, but the file is still rewritten.
                if (it.clientEventId == clientEventId) it.copy(attempts = it.attempts + 1, lastError = reason) else it
            }
        }
    }
}
