package pro.lornefen.app.feature.kiosk.diagnostics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.time.ZoneId
import pro.lornefen.app.data.model.kiosk.AttentionItem

private class AttentionItemContent(
    private val items: List<AttentionItem>,
    private val vm: DiagnosticsViewModel,
    private val displayZone: ZoneId,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The resolve callback captures this item's id rather than the index, so it still targets
        // this item if the list changes.
        val item = items[index]
        AttentionRow(
            item = item,
            onResolve = { vm.resolveAttention(item.id) },
            zone = displayZone,
        )
    }
}
