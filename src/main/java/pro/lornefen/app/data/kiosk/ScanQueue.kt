package pro.lornefen.app.data.kiosk

import pro.lornefen.app.data.model.kiosk.QueuedScan

/**
 * The FIFO offline scan queue.
 *
 * [head] is the oldest record; the drainer advances exclusively from the head, so ordering is
 * enforced structurally. [markFailed] keeps the record at the head for the next replay.
 */
interface ScanQueue {
    /**
     * Returns null when the queue is empty, which ends a drain.
     */
    fun head(): QueuedScan?
    fun all(): List<QueuedScan>
    fun enqueue(item: QueuedScan)
    /**
     * Unlike remove, this keeps the record queued.
     */
    fun markFailed(clientEventId: String, reason: String)
    fun remove(clientEventId: String)
    fun size(): Int
}
