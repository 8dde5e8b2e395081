/*
 * Draws the cash-flow home screen from the view model's state inside a pull-to-refresh container:
 * a header, an accounts strip, the month's expense breakdown, recent transactions and an optional
 * add button. State is collected from viewModel.state. Each data section goes through
 * BlockSection, which picks a spinner, an error row with a retry button, or the section content
 * from its BlockState. The view model's retry method for that block is passed as the retry
 * button's action. canViewBalances and canCreateCashflow decide whether balances, sparklines and
 * the add button appear, and all navigation is handed back to the caller through the lambda
 * parameters.
 */
package pro.lornefen.app.feature.cashflow.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pro.lornefen.app.core.theme.GlassCard
import pro.lornefen.app.core.theme.fmAccent
import pro.lornefen.app.core.theme.fmAccentLight
import pro.lornefen.app.core.theme.fmOrange
import pro.lornefen.app.core.theme.fmRed
import pro.lornefen.app.core.theme.fmTextPrimary
import pro.lornefen.app.core.theme.fmTextSecondary
import pro.lornefen.app.core.ui.AmountText
import pro.lornefen.app.core.ui.Sparkline
import pro.lornefen.app.core.util.formatAmount
import pro.lornefen.app.core.util.monthYearLabel
import pro.lornefen.app.data.model.cashflow.AccountGroupsResponse
import pro.lornefen.app.data.model.cashflow.AccountWithSeries
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.data.model.cashflow.TransactionFilter
import pro.lornefen.app.data.model.cashflow.accountTypeLabel
import pro.lornefen.app.feature.employee.cashflow.TransactionRow

/** Главный экран CashFlow: счета, расходы месяца и последние операции. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CashflowHomeScreen(
    viewModel: CashflowHomeViewModel,
    displayName: String?,
    organizationName: String?,
    canViewBalances: Boolean,
    canCreateCashflow: Boolean,
    onOpenAccount: (AccountWithSeries) -> Unit,
    onOpenCategory: (TransactionFilter) -> Unit,
    onOpenFeed: () -> Unit,
    onAddExpense: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Each new
    // state value recomposes the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // A pull gesture calls viewModel.refresh, and the indicator stays visible while
    // state.isRefreshing is true.
    PullToRefreshBox(
        isRefreshing = state.isRefreshing,
        onRefresh = viewModel::refresh,
        modifier = modifier.fillMaxSize(),
    ) {
        // Every section is one lazy item with a fixed string key, and keys must be unique within
        // this LazyColumn. The keys let items keep their identity when the accounts or add items
        // appear or disappear.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item(key = "header") { HomeHeader(displayName, organizationName) }

            // «Счета» — с повтором при сбое.
            state.accounts?.let { groups ->
                item(key = "accounts") {
                    // When state.accounts is null, no item is emitted at all, so the accounts
                    // section shows no title and no spinner.
                    BlockSection(
                        title = "Счета",
                        block = groups,
                        onRetry = viewModel::retryAccounts,
                    ) { data -> AccountsStrip(data, canViewBalances, onOpenAccount) }
                }
            }
            // «Куда ушли деньги» — с повтором и месяцем как контекстом.
            item(key = "expenses") {
                // The action lambda reads state.expenses separately and shows the month label only
                // in the Ready state. While loading or after a failure, the header holds only the
                // title.
                BlockSection(
                    title = "Куда ушли деньги",
                    block = state.expenses,
                    onRetry = viewModel::retryExpenses,
                    action = {
                        (state.expenses as? BlockState.Ready)?.data?.let { exp ->
                            Text(
                                monthYearLabel(exp.month),
                                color = fmTextSecondary,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    },
                ) { data -> ExpensesCard(data, onOpenCategory) }
            }
            // «Последние операции» — с повтором при сбое.
            item(key = "recent") {
                // The list is passed on unchanged, and RecentList handles the empty case itself.
                BlockSection(
                    title = "Последние операции",
                    block = state.recent,
                    onRetry = viewModel::retryRecent,
                    action = { TextButton(onClick = onOpenFeed) { Text("Вся лента") } },
                ) { list -> RecentList(list) }
            }

            // Кнопка добавления расхода — только при праве на создание.
            if (canCreateCashflow) {
                // This item exists only when canCreateCashflow is true, so the list shrinks by one
                // item without it.
                item(key = "add") {
                    Button(
                        onClick = onAddExpense,
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = fmAccent, contentColor = Color.White),
                    ) { Text("+ Расход", style = MaterialTheme.typography.titleMedium) }
                }
            }
            // Trailing spacer, which adds to the 16dp item gap, so the last card does not sit at
            // the bottom edge.
            item(key = "bottom") { Spacer(Modifier.height(16.dp)) }
        }
    }
}

@Composable
private fun HomeHeader(displayName: String?, organizationName: String?) {
    Column(Modifier.padding(top = 8.dp)) {
        // Both lines fall back to the same "Финансы" text when their value is null.
        Text(organizationName ?: "Финансы", color = fmTextSecondary, style = MaterialTheme.typography.labelLarge)
        Text(displayName ?: "Финансы", color = fmTextPrimary, style = MaterialTheme.typography.headlineSmall)
    }
}

/** Блок Главной: заголовок с необязательным действием и содержимое по состоянию загрузки. */
@Composable
private fun <T> BlockSection(
    title: String,
    block: BlockState<T>,
    onRetry: () -> Unit,
    action: (@Composable () -> Unit)? = null,
    content: @Composable (T) -> Unit,
) {
    // The header row and the state-dependent content are spaced 8dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take all the leftover width, which pushes the optional
            // action to the row's end.
            Text(title, modifier = Modifier.weight(1f), color = fmTextPrimary, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
            action?.invoke()
        }
        // Loading is matched by equality, while Failed and Ready are matched by type. Failed shows
        // its message beside a retry button bound to onRetry, and only Ready invokes content with
        // the loaded data.
        when (block) {
            BlockState.Loading -> Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            is BlockState.Failed -> GlassCard(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(block.message, modifier = Modifier.weight(1f), color = fmRed, style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = onRetry) { Text("Повторить") }
                }
            }
            is BlockState.Ready -> content(block.data)
        }
    }
}

// ── Счета ────────────────────────────────────────────────────────────────
@Composable
private fun AccountsStrip(groups: AccountGroupsResponse, canViewBalances: Boolean, onOpenAccount: (AccountWithSeries) -> Unit) {
    // An empty response shows a message and returns early, so no LazyRow is composed.
    if (groups.isEmpty) {
        Text("Нет доступных счетов", color = fmTextSecondary, style = MaterialTheme.typography.bodyMedium)
        return
    }
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Account ids are the item keys, so they must be unique across allAccounts or the LazyRow
        // throws.
        items(groups.allAccounts, key = { it.id }) { account ->
            AccountCard(account, canViewBalances) { onOpenAccount(account) }
        }
    }
}

@Composable
internal fun AccountCard(series: AccountWithSeries, canViewBalances: Boolean, onClick: () -> Unit) {
    // Each card has a fixed width of 180dp, and the whole card is clickable.
    GlassCard(modifier = Modifier.width(180.dp).clickable(onClick = onClick)) {
        Text(series.name, color = fmTextPrimary, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Blank parts are dropped before joining. A blank type label with currency "USD" shows
        // just "USD", and two non-blank parts show "label · USD".
        Text(listOf(accountTypeLabel(series.type), series.currencyCode).filter { it.isNotBlank() }.joinToString(" · "), color = fmTextSecondary, style = MaterialTheme.typography.bodySmall)

        // takeIf turns the balance into null when balances may not be viewed, so nothing in this
        // block renders then. A null currentBalance also hides it.
        series.currentBalance?.takeIf { canViewBalances }?.let { balance ->
            Spacer(Modifier.height(6.dp))
            // A negative balance supplies red as the local content colour for AmountText. Zero
            // counts as non-negative and gets the primary text colour.
            CompositionLocalProvider(LocalContentColor provides if (balance.signum() < 0) fmRed else fmTextPrimary) {
                AmountText(balance, series.currencyCode, style = MaterialTheme.typography.titleLarge)
            }
        }

        // Мини-sparkline, только если есть ≥2 снимков.
        if (canViewBalances && series.series.size >= 2) {
            // The sparkline is plotted from the balance of each snapshot, in list order.
            Sparkline(
                values = series.series.map { it.balance },
                modifier = Modifier.fillMaxWidth().height(36.dp).padding(top = 6.dp),
            )
        }

        // The pending line appears only for a positive count.
        if (series.pendingCount > 0) {
            Text("К подтверждению: ${series.pendingCount}", color = fmOrange, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

// ── Куда ушли деньги ─────────────────────────────────────────────────────
@Composable
private fun ExpensesCard(block: ExpensesBlock, onOpenCategory: (TransactionFilter) -> Unit) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        // With no shares, a message replaces the bars, but the truncation and currency notices
        // below still render.
        if (block.shares.isEmpty()) {
            Text("В этом месяце расходов пока нет", color = fmTextSecondary, style = MaterialTheme.typography.bodyMedium)
        } else {
            // filterFor may return null. In that case the bar gets a null onClick and is not
            // clickable; otherwise the click opens that category's filter.
            block.shares.forEach { share ->
                ExpenseBar(share, block.currencyCode, block.filterFor(share)?.let { { onOpenCategory(it) } })
            }
        }
        // The 500 in this notice is fixed text; the flag itself comes from the block.
        if (block.truncated) {
            Text(
                "Показаны первые 500 операций месяца — суммы неполные",
                modifier = Modifier.padding(top = 8.dp),
                color = fmOrange,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The currencies are joined with commas, so ["USD", "EUR"] reads "USD, EUR".
        if (block.otherCurrencies.isNotEmpty()) {
            Text(
                "Не учтены расходы в: ${block.otherCurrencies.joinToString(", ")}",
                modifier = Modifier.padding(top = 8.dp),
                color = fmOrange,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
private fun ExpenseBar(share: CategoryShare, currencyCode: String, onClick: (() -> Unit)?) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 6.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(share.categoryName, modifier = Modifier.weight(1f), color = fmTextPrimary, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(formatAmount(share.amount, currencyCode), color = fmTextPrimary, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
        }
        Spacer(Modifier.height(4.dp))
        // The track is clipped to rounded corners before its background is drawn, so the fill
        // inside is clipped too.
        Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(fmAccentLight)) {
            Box(
                Modifier.fillMaxWidth(share.share.toFloat().coerceIn(0.02f, 1f)).fillMaxHeight().background(fmAccent),
            )
        }
    }
}

// ── Последние операции ───────────────────────────────────────────────────
@Composable
private fun RecentList(list: List<Transaction>) {
    // An empty list shows a placeholder and returns before the Column.
    if (list.isEmpty()) {
        Text("Пока нет проводок", color = fmTextSecondary, style = MaterialTheme.typography.bodyMedium)
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A plain Column is used inside the outer lazy item, so every transaction passed in is
        // composed at once.
        list.forEach { tx -> TransactionRow(tx) }
    }
}
