/*
 * Defines two lazy-list item slots typed as LazyItemScope extensions so they can be passed
 * directly as item content: a centered loading spinner and an 88 dp bottom spacer for the feed.
 */
package pro.lornefen.app.feature.employee.cashflow

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Спиннер загрузки в ленте. */
internal val loadingIndicatorItem: @Composable LazyItemScope.() -> Unit = {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(12.dp),
        contentAlignment = Alignment.Center
    ) {
        // The indeterminate spinner is fixed at 24 dp with a 2 dp stroke; the Box's 12 dp padding
        // on every side makes the row 48 dp tall.
        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
    }
}

/** Нижний отступ ленты. */
internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(88.dp))
}
