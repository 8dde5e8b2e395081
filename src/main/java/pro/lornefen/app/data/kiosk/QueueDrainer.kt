package pro.lornefen.app.data.kiosk

import java.time.Clock
import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import pro.lornefen.app.core.kiosk.DeviceIdentity
import pro.lornefen.app.data.model.kiosk.AttentionItem
import pro.lornefen.app.data.model.kiosk.AttentionKind
import pro.lornefen.app.data.model.kiosk.QueuedScan
import pro.lornefen.app.data.model.kiosk.ScanRequest
import pro.lornefen.app.data.service.KioskService
import pro.lornefen.app.feature.kiosk.ScanFailure
import pro.lornefen.app.feature.kiosk.classifyScanFailure

/** Records older than this at drain time are moved to attention. */
private const val MAX_AGE_DAYS = 7L

/**
 * Drains the [ScanQueue] from its head, in FIFO order, and moves outcomes onto durable surfaces.
 * Never drops a record silently.
 *
 * - Only the queue head is ever sent, and the next record does not run until it resolves —
 *   either acknowledged (removed) or recorded as an attention item (also removed).
 * - A retryable failure or a forced logout keeps the head, marks it failed, and stops the drain.
 * - Expired records and definitive failures leave the queue: they are moved to attention with
 *   a readable reason, then the drain continues with the next record.
 */
class QueueDrainer(
    private val service: KioskService,
    private val queue: ScanQueue,
    private val attentionLog: AttentionLog,
    private val telemetry: TelemetryLog,
    private val deviceIdentity: DeviceIdentity,
    private val clock: () -> Clock,
) {
    /**
     * Sends the queue head until the queue empties or a retryable failure keeps the head.
     * Returns how many records were acknowledged (removed after a successful scan).
     */
    suspend fun drainOnce(): Int {
        var acknowledged = 0
        drain@ while (true) {
            var head = queue.head() ?: break
            // Expired records are removed one after another here. If that empties the queue, the
            // labeled break ends the whole drain instead of going on to send nothing.
            while (isTooOld(head)) {
                moveToAttention(head, "Старше 7 дней — доставка отменена")
                head = queue.head() ?: break@drain
            }
            val failure = attemptScan(head)
            if (failure == null) {
                // The record is removed only after the service call returned without throwing.
                queue.remove(head.clientEventId)
                acknowledged++
                continue
            }
            when {
                // Transient: keep the head and stop draining.
                failure.retryable || failure.forcedLogout -> {
                    // The head stays and the drain stops, so later records are never sent ahead of
                    // it.
                    queue.markFailed(head.clientEventId, failure.title)
                    break
                }
                // Definitive: the record leaves the queue for the attention log.
                else -> moveToAttention(head, failure.title)
            }
        }
        // No telemetry event is recorded when nothing was acknowledged, even if expired or
        // definitively failed records left the queue.
        if (acknowledged > 0) {
            telemetry.record("queue_drained", JsonObject(mapOf("count" to JsonPrimitive(acknowledged))))
        }
        return acknowledged
    }

    /** Null on acknowledgement, otherwise the classified failure for the attempt. */
    private suspend fun attemptScan(item: QueuedScan): ScanFailure? = try {
        service.scan(
            ScanRequest(
                payload = item.payload,
                clientEventId = item.clientEventId,
                deviceId = deviceIdentity.deviceId(),
                deviceName = deviceIdentity.deviceName(),
                scannedAt = item.scannedAtIso,
            ),
        )
        null
    } catch (cancel: CancellationException) {
        // Cancellation is rethrown rather than classified, so a cancelled drain leaves the head
        // untouched in the queue.
        throw cancel
    } catch (error: Exception) {
        classifyScanFailure(error)
    }

    private fun isTooOld(item: QueuedScan): Boolean {
        // An unparseable timestamp never counts as expired, so such a record is still sent.
        val scanned = runCatching { Instant.parse(item.scannedAtIso) }.getOrNull() ?: return false
        // 7 × 24 × 60 × 60 = 604800 seconds. A record exactly that old is not expired, because
        // isBefore is strict.
        return scanned.isBefore(Instant.now(clock()).minusSeconds(MAX_AGE_DAYS * 24 * 60 * 60))
    }

    private fun moveToAttention(item: QueuedScan, reason: String) {
        // The attention entry is written before the queue removal, so an interruption between the
        // two cannot lose the record. Its id comes from clientEventId, e.g. "abc" gives
        // "undelivered-abc".
        attentionLog.add(
            AttentionItem(
                id = "undelivered-${item.clientEventId}",
                kind = AttentionKind.UNDELIVERED,
                profileId = item.profileId,
                qrTimestamp = item.qrTimestamp,
                atIso = item.scannedAtIso,
                reason = reason,
            ),
        )
        queue.remove(item.clientEventId)
    }
}
