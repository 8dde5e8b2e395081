package pro.lornefen.app.feature.kiosk.diagnostics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.time.ZoneId
import pro.lornefen.app.data.model.kiosk.StoredEvent

private class StoredEventContent(
    private val items: List<StoredEvent>,
    private val displayZone: ZoneId,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Draws the event at this index in the display zone. The index must be within items.
        EventRow(items[index], displayZone)
    }
}
