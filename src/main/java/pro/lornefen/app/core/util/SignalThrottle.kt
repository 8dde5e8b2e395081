package pro.lornefen.app.core.util

/**
 * Pure time-gate for low-priority realtime server signals.
 *
 * Lets at most one signal through per [minGapMs] window; the rest are dropped.
 *
 * Injectable [nowMs] keeps it deterministic under test.
 */
class SignalThrottle(
    private val minGapMs: Long,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    // Null until the first emit, so the first call on a fresh instance always passes.
    private var lastEmittedMs: Long? = null

    /** Returns true if a refresh should fire now; false if within [minGapMs] of the last emit. */
    fun tryEmit(): Boolean {
        val now = nowMs()
        val last = lastEmittedMs
        // The gap is measured from the last emitted signal, not the last attempt. With a gap of
        // 1000, calls at 0, 500 and 1000 emit at 0 and 1000.
        if (last != null && now - last < minGapMs) return false
        lastEmittedMs = now
        return true
    }
}
