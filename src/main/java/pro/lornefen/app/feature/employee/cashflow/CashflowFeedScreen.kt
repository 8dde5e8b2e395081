/*
 * Renders a paged transaction feed grouped by day, plus the card and amount display used for each
 * row. CashflowFeedScreen collects the view model's state and derives the last visible list index,
 * which it passes to the view model as the next-page trigger. It groups items by parsed date and
 * chooses between an error layout, a full-screen loader, an empty message and the list. Tapping a
 * row stores the transaction in local `selected` state, which shows TransactionActionsSheet. The
 * sheet's callbacks clear `selected` first, and after actions or confirmed changes they refresh
 * the feed and call onChanged. TransactionRow builds the title and subtitle and passes the sum to
 * TransactionAmount.
 */
package pro.lornefen.app.feature.employee.cashflow

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pro.lornefen.app.R
import pro.lornefen.app.core.theme.GlassCard
import pro.lornefen.app.core.theme.fmGreen
import pro.lornefen.app.core.theme.fmTextPrimary
import pro.lornefen.app.core.theme.fmTextSecondary
import pro.lornefen.app.core.util.formatAmount
import pro.lornefen.app.core.util.orgToday
import pro.lornefen.app.core.util.parseDateFlexible
import pro.lornefen.app.core.util.relativeDayLabel
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.data.model.cashflow.TransactionType
import pro.lornefen.app.feature.cashflow.CashflowPermissions
import pro.lornefen.app.feature.cashflow.feed.TransactionActionsSheet
import pro.lornefen.app.feature.employee.ErrorState
import pro.lornefen.app.feature.employee.LoadingState
import pro.lornefen.app.navigation.LocalAppContainer

/**
 * Лента ДДС: список транзакций, сгруппированный по дате, с пагинацией (бесконечная подгрузка)
 * и pull-to-refresh. Тап по строке открывает [TransactionActionsSheet]; правка — через [onEdit],
 * конвертация — через [onConvert].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CashflowFeedScreen(
    viewModel: TransactionFeedViewModel,
    perms: CashflowPermissions,
    onEdit: (Transaction) -> Unit,
    onConvert: (Transaction) -> Unit,
    onChanged: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val container = LocalAppContainer.current
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // updates are not read while the screen is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    // Null means the actions sheet is hidden; any non-null transaction shows the sheet for it.
    var selected by remember { mutableStateOf<Transaction?>(null) }

    // Пагинация: при подходе к концу списка подгружаем следующую страницу.
    val lastVisible by remember {
        // derivedStateOf makes readers recompose only when this index changes, not on every scroll
        // frame. The index counts all LazyColumn entries, including headers, the loader and the
        // spacer, so it is not an index into state.items. For example, with two days of three rows
        // each, the second header is index 4 and the spacer is index 8. An empty layout yields 0.
        derivedStateOf { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
    }
    // The effect restarts each time the index changes, and loadNextPageIfNeeded decides whether a
    // request is actually made.
    LaunchedEffect(lastVisible) { viewModel.loadNextPageIfNeeded(lastVisible) }

    // Группировка по календарному дню: ключ — ISO-дата, либо исходная строка, если её не разобрать.
    val orgTz = container.prefs.organizationTimezone
    // Remembered per timezone, this is the reference day against which relativeDayLabel labels
    // each group header.
    val todayDate = remember(orgTz) { orgToday(orgTz) }
    // groupBy keeps keys in order of first appearance and keeps item order inside groups, so group
    // order follows state.items. Strings that parse to the same day share a key. Unparseable
    // strings are grouped by their exact text. The map is rebuilt only when the items list
    // instance changes.
    val grouped = remember(state.items) { state.items.groupBy { parseDateFlexible(it.date)?.toString() ?: it.date } }

    val error = state.error
    // The full-screen error replaces the content only when nothing is loaded; once items exist,
    // the list stays visible.
    if (error != null && state.items.isEmpty()) {
        ErrorState(error, viewModel::refresh, modifier)
    } else if (state.items.isEmpty() && state.isLoading) {
        LoadingState(modifier)
    } else {
        // The same isLoading flag drives the pull indicator, so any reload while items are shown
        // displays it.
        val isRefreshing = state.isLoading
        PullToRefreshBox(isRefreshing = isRefreshing, onRefresh = viewModel::refresh, modifier = modifier.fillMaxSize()) {
            // The earlier branches have already handled error-with-no-items and
            // loading-with-no-items, so reaching here with no items means an empty, settled feed.
            if (state.items.isEmpty() && !state.isLoading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Пока нет проводок", color = fmTextSecondary)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    grouped.forEach { (dateKey, items) ->
                        item(key = "h-$dateKey") {
                            // Parses the key again to build a relative label and falls back to the
                            // raw key text when it cannot be parsed.
                            val header = parseDateFlexible(dateKey)?.let { relativeDayLabel(it, todayDate) } ?: dateKey
                            Text(
                                header,
                                color = fmTextSecondary,
                                style = MaterialTheme.typography.labelLarge,
                                modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
                            )
                        }
                        items(items, key = { it.id }) { tx ->
                            val onClick = remember(tx) { { selected = tx } }
                            TransactionRow(tx, onClick = onClick)
                        }
                    }
                    // The footer loader comes after all date groups and is separate from the pull
                    // indicator driven by isLoading.
                    if (state.isLoadingMore) {
                        item(key = "loading-more") {
                            Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    strokeWidth = 2.dp,
                                )
                            }
                        }
                    }
                    // The spacer is always the final entry, so the last visible index reaches its
                    // position when the user scrolls to the end.
                    item(key = "bottom-spacer") { Spacer(Modifier.height(72.dp)) }
                }
            }
        }
    }

    // This sits outside the layout branches, so the sheet stays open whichever of the error,
    // loading or list states is showing.
    selected?.let { sel ->
        val onEditSelected = remember(onEdit) { { tx: Transaction -> selected = null; onEdit(tx) } }
        val onConvertSelected = remember(onConvert) { { tx: Transaction -> selected = null; onConvert(tx) } }
        // После действия из шторки закрываем её и перезагружаем ленту.
        val onActionDone = remember(viewModel, onChanged) { { selected = null; viewModel.refresh(); onChanged() } }
        // Закрытие шторки; ленту перезагружаем, только если что-то изменилось.
        val onConfirm = remember(viewModel, onChanged) {
            { changed: Boolean -> selected = null; if (changed) { viewModel.refresh(); onChanged() } }
        }
        // Arguments are passed by position, so their order must match the sheet's parameter order.
        TransactionActionsSheet(
            sel,
            perms,
            onEditSelected,
            onConvertSelected,
            onActionDone,
            onConfirm,
        )
    }
}

/** Строка транзакции (стеклянная карточка): заголовок, участник/комментарий, вложения, сумма. */
@Composable
fun TransactionRow(tx: Transaction, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    // Without onClick the card gets no clickable modifier and does not react to taps.
    val clickable = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    GlassCard(modifier = modifier.fillMaxWidth().then(clickable)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Transfers are titled by source and destination accounts, using "Счёт" for a
                // missing name.
                val title = if (tx.isTransfer) {
                    "«${tx.transfer?.fromAccount?.name ?: "Счёт"}» → «${tx.transfer?.toAccount?.name ?: "Счёт"}»"
                } else {
                    // Priority is category, then counterparty, then a fixed placeholder.
                    tx.category?.name ?: tx.counterparty?.name ?: "Без статьи"
                }
                Text(title, color = fmTextPrimary, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                // The counterparty appears here only when the category took the title, so it is
                // never shown twice. A row with a category, counterparty and comment shows
                // "counterparty · comment". A blank comment is dropped.
                val sub = listOfNotNull(
                    tx.counterparty?.name?.takeIf { !tx.isTransfer && tx.category != null },
                    tx.comment?.takeIf { it.isNotBlank() },
                ).joinToString(" · ")
                if (sub.isNotEmpty()) {
                    Text(
                        sub,
                        color = fmTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // A null count is treated as zero, which hides the attachment indicator.
            val count = tx.attachmentCount ?: 0
            if (count > 0) {
                Icon(
                    painter = painterResource(R.drawable.ic_paperclip),
                    contentDescription = "Вложения",
                    tint = fmTextSecondary,
                    modifier = Modifier.size(14.dp),
                )
                Text(
                    count.toString(),
                    color = fmTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // This gap separates the count from the amount and exists only when the indicator
                // is drawn.
                Spacer(Modifier.width(8.dp))
            }
            TransactionAmount(tx)
        }
    }
}

/**
 * Сумма строки. Для перевода между счетами в разных валютах — две строки: зачисление в валюте
 * получателя (зелёная) сверху и списание в валюте отправителя (вторичная) под ней. Иначе —
 * знак по типу операции + amount/currency_code.
 */
@Composable
private fun TransactionAmount(t: Transaction) {
    val transfer = t.transfer
    val fromCur = transfer?.fromCurrency
    val toCur = transfer?.toCurrency
    // Two lines are shown only when both currencies are known and differ. A same-currency transfer
    // falls through to the single-line form.
    if (t.isTransfer && transfer != null && fromCur != null && toCur != null && fromCur != toCur) {
        Column(horizontalAlignment = Alignment.End) {
            Text(
                "+${formatAmount(transfer.toAmount, toCur)}",
                color = fmGreen,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                "−${formatAmount(transfer.fromAmount, fromCur)}",
                color = fmTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Returning here prevents the single-line amount from also being drawn.
        return
    }
    // Every type other than INCOME gets a minus sign, including transfers that reach this point.
    val isIncome = t.type == TransactionType.INCOME
    val sign = if (isIncome) "+" else "−"
    Text(
        sign + formatAmount(t.amount, t.currencyCode),
        color = if (isIncome) fmGreen else fmTextPrimary,
        style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
    )
}
