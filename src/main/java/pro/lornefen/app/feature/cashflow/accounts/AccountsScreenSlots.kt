/*
 * Defines fixed Compose content lambdas for the accounts screen. Each has a receiver scope
 * (ColumnScope, LazyItemScope or RowScope), so a caller can pass it as a slot into a column, a
 * lazy list item or a row such as a button's content. None takes parameters or reads state, and
 * all text is constant Russian copy. The no-access block and the empty state use fmTextSecondary
 * for muted text. The no-access message names the permission keys accounts:view and
 * accounts:view_balances, and ungroupedTitleItem takes its styling from SectionTitle.
 */
package pro.lornefen.app.feature.cashflow.accounts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.lornefen.app.core.theme.fmTextSecondary

/**
 * Placeholder при отсутствии прав accounts:view.
 */
internal val noAccessPlaceholder: @Composable (ColumnScope.() -> Unit) = {
    Text(
        text = "Счета недоступны",
        style = MaterialTheme.typography.titleLarge,
    )
    Spacer(Modifier.height(8.dp))
    Text(
        "Чтобы видеть свои счета, попросите владельца выдать право «Просмотр счетов» " +
            "(accounts:view), а для остатков — «Просмотр остатков» (accounts:view_balances).",
        color = fmTextSecondary,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Заголовок экрана счетов.
 */
internal val titleItem: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        text = "Счета",
        style = MaterialTheme.typography.headlineSmall,
        modifier =
            Modifier.padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 4.dp),
    )
}

/**
 * Кнопка ретрая.
 */
internal val retryText: @Composable (RowScope.() -> Unit) = { Text("Повторить") }

/**
 * Empty-state при отсутствии доступных счетов.
 */
internal val emptyItem: @Composable (LazyItemScope.() -> Unit) = {
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The Box fills the item width and centres this text horizontally, with 48dp of top
        // padding separating it from the title. The Box has no fixed height, so the text sits near
        // the top of its list item rather than in the vertical middle of the screen.
        Text("Нет доступных счетов", color = fmTextSecondary)
    }
}

/**
 * Лейбл секции «Без группы» (карточки без группы).
 */
internal val ungroupedTitleItem: @Composable (LazyItemScope.() -> Unit) = {
    SectionTitle("Без группы")
}

/**
 * Спейсер высотой 24dp в списке счетов.
 */
internal val bottomSpacerItem: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(24.dp))
}
