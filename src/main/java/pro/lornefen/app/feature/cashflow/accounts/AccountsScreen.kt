/*
 * Renders the cash-flow accounts screen in Compose from the state flow of an `AccountsViewModel`.
 * `AccountsScreen` chooses one of four outcomes: a no-access card when there is no view model, a
 * full-screen error, a loading state, or a pull-to-refresh list. The list shows a title, an inline
 * error banner, an empty hint, each group's accounts and then the ungrouped ones. Every account is
 * drawn by `AccountRow`. All retry and refresh actions call the view model's `load`, and
 * `canViewBalances` is passed down to decide whether each row shows the sparkline and balance.
 */
package pro.lornefen.app.feature.cashflow.accounts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pro.lornefen.app.core.theme.GlassCard
import pro.lornefen.app.core.theme.fmOrange
import pro.lornefen.app.core.theme.fmRed
import pro.lornefen.app.core.theme.fmTextPrimary
import pro.lornefen.app.core.theme.fmTextSecondary
import pro.lornefen.app.core.ui.Sparkline
import pro.lornefen.app.core.util.formatAmount
import pro.lornefen.app.data.model.cashflow.AccountWithSeries
import pro.lornefen.app.data.model.cashflow.accountTypeLabel
import pro.lornefen.app.feature.employee.ErrorState
import pro.lornefen.app.feature.employee.LoadingState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountsScreen(
    viewModel: AccountsViewModel?,
    canViewBalances: Boolean,
    onOpenAccount: (AccountWithSeries) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null view model stands for no access, so the screen returns before any state is collected.
    if (viewModel == null) {
        NoAccountsAccess(modifier)
        return
    }
    // The state is collected in a lifecycle-aware way, so each new state emitted while the screen
    // is at least started triggers a recomposition.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val data = state.data

    when {
        // Branch order matters here. The full-screen error appears only when no data has loaded
        // yet. If a later reload fails while data exists, the list stays visible and the error
        // moves to the banner at the top of the list.
        state.error != null && data == null -> ErrorState(state.error!!, viewModel::load, modifier)
        // With no error and no data, the first load is still running.
        data == null -> LoadingState(modifier)
        else -> PullToRefreshBox(
            isRefreshing = state.isLoading,
            onRefresh = viewModel::load,
            modifier = modifier.fillMaxSize(),
        ) {
            // Item keys use distinct prefixes ("title", "error", "empty", "g-", "a-", "bottom").
            // Account keys are "a-" plus the id across groups and ungrouped alike, so an account
            // id appearing twice anywhere in the list would give a duplicate key, which
            // `LazyColumn` rejects.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
            item(key = "title") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Счета",
                        modifier = Modifier.weight(1f),
                        color = fmTextPrimary,
                        style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
                    )
                }
            }

            // This banner shows a failed refresh while the earlier data is kept on screen. Its
            // retry button calls the same `load` as pull-to-refresh.
            if (state.error != null) {
                item(key = "error") {
                    GlassCard(Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                state.error!!,
                                modifier = Modifier.weight(1f),
                                color = fmRed,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            TextButton(onClick = viewModel::load) { Text("Повторить") }
                        }
                    }
                }
            }

            // The empty hint only adds an item; the group and ungrouped sections below are still
            // evaluated.
            if (data.isEmpty) {
                item(key = "empty") {
                    GlassCard(Modifier.fillMaxWidth()) {
                        Text(
                            "Счета не созданы.\nДобавьте первый счёт.",
                            color = fmTextSecondary,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }

            // Each group emits a header item and then its accounts, in the order the groups are
            // given.
            for (group in data.groups) {
                item(key = "g-${group.id}") { SectionTitle(group.name) }
                items(group.accounts, key = { "a-${it.id}" }) { a ->
                    AccountRow(a, canViewBalances) { onOpenAccount(a) }
                }
            }
            // The "no group" section and its header are skipped entirely when every account
            // belongs to a group.
            if (data.ungroupedAccounts.isNotEmpty()) {
                item(key = "g-ungrouped") { SectionTitle("Без группы") }
                items(data.ungroupedAccounts, key = { "a-${it.id}" }) { a ->
                    AccountRow(a, canViewBalances) { onOpenAccount(a) }
                }
            }

            // The trailing spacer leaves 24dp below the last card.
            item(key = "bottom") { Spacer(Modifier.height(24.dp)) }
        }
        }
    }
}

@Composable
internal fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
        color = fmTextSecondary,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * Draws one clickable account card: name, type and currency line, and pending count on the left,
 * with the optional sparkline and balance on the right. Both of those depend on `canViewBalances`.
 */
@Composable
fun AccountRow(account: AccountWithSeries, canViewBalances: Boolean, onClick: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    account.name,
                    color = fmTextPrimary,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Blank parts are dropped before joining. With a blank `currencyCode` only the
                // type label is shown, without a dangling " · " separator.
                Text(
                    listOf(accountTypeLabel(account.type), account.currencyCode)
                        .filter { it.isNotBlank() }
                        .joinToString(" · "),
                    color = fmTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The pending line appears only for a positive count, so zero or negative values
                // hide it.
                if (account.pendingCount > 0) {
                    Text(
                        "К подтверждению: ${account.pendingCount}",
                        color = fmOrange,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Series with fewer than two points skip both the sparkline and its 12dp spacer, so
            // the balance then sits directly after the left column. Only each point's `balance` is
            // plotted.
            if (canViewBalances && account.series.size >= 2) {
                Sparkline(
                    values = account.series.map { it.balance },
                    modifier = Modifier.width(72.dp).height(28.dp),
                )
                Spacer(Modifier.width(12.dp))
            }
            // A null balance hides the amount even when balances may be viewed. The colour comes
            // from `signum`: a balance of -5.00 gives -1 and turns red, while zero and positive
            // balances use the primary text colour.
            if (canViewBalances && account.currentBalance != null) {
                Text(
                    formatAmount(account.currentBalance, account.currencyCode),
                    color = if (account.currentBalance.signum() < 0) fmRed else fmTextPrimary,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}

/**
 * Centred full-screen card shown in place of the list when `AccountsScreen` receives no view
 * model.
 */
@Composable
private fun NoAccountsAccess(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GlassCard {
            Text(
                "Нет доступа к операциям с устройства",
                color = fmTextPrimary,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                "Обратитесь к владельцу, чтобы ему разрешили доступ.",
                color = fmTextSecondary,
              style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
