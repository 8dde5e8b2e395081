/*
 * Builds the cash-flow feed tab from two view models: the feed state supplies the applied filter
 * and the transaction stream, and the filter state supplies reference data for the filter sheet.
 * The header's filter button first calls filterVm.ensureLoaded and then opens the sheet. Applying
 * in the sheet pushes the new filter into feedVm and closes the sheet, so feedVm stays the only
 * holder of the active filter.
 */
package pro.lornefen.app.feature.cashflow.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pro.lornefen.app.R
import pro.lornefen.app.core.theme.fmAccent
import pro.lornefen.app.core.theme.fmTextSecondary
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.feature.cashflow.CashflowPermissions
import pro.lornefen.app.feature.employee.cashflow.CashflowFeedScreen
import pro.lornefen.app.feature.employee.cashflow.TransactionFeedViewModel

/**
 * Вкладка «Лента». Шапка с кнопкой фильтров (чип сброса с числом активных фильтров)
 * и сам поток транзакций. Фильтры открываются в отдельном листе.
 */
@Composable
fun CashflowFeedTab(
    feedVm: TransactionFeedViewModel,
    filterVm: TransactionFilterViewModel,
    perms: CashflowPermissions,
    onEdit: (Transaction) -> Unit,
    onConvert: (Transaction) -> Unit,
    onChanged: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Collection pauses while the lifecycle is below STARTED; fs.filter drives the chip, the icon
    // tint and the sheet's starting values.
    val fs by feedVm.state.collectAsStateWithLifecycle()
    val refs by filterVm.state.collectAsStateWithLifecycle()
    // Saveable, so an open sheet stays open after a configuration change.
    var showFilters by rememberSaveable { mutableStateOf(false) }

    Column(modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Лента", modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
            // Shown only for a non-empty filter; with two active filters the label reads "Сбросить
            // · 2", and clearing makes the chip vanish on the next state emission.
            if (!fs.filter.isEmpty()) {
                AssistChip(onClick = { feedVm.clearFilter() }, label = { Text("Сбросить · ${fs.filter.getActiveCount()}") },
                    modifier = Modifier.padding(end = 4.dp),
                    trailingIcon = { Icon(Icons.Filled.Close, contentDescription = null) })
            }
            // The load request goes out before the sheet is shown, so the sheet has reference data
            // to work with.
            IconButton(onClick = { filterVm.ensureLoaded(); showFilters = true }) {
                // Accent tint marks that a filter is applied even when the chip is the only other
                // cue.
                Icon(painterResource(R.drawable.ic_filter), "Фильтры",
                    tint = if (fs.filter.isEmpty()) fmTextSecondary else fmAccent)
            }
        }
        // weight(1f) gives the feed all height left below the header row.
        CashflowFeedScreen(viewModel = feedVm, perms = perms, onEdit = onEdit, onConvert = onConvert,
            onChanged = onChanged, modifier = Modifier.weight(1f))
    }
    // Dismissing only hides the sheet, leaving feedVm's filter unchanged; period changes reload
    // reference data through filterVm.load.
    if (showFilters) {
        TransactionFilterSheet(
            filter = fs.filter, refs = refs, showCounterparty = perms.canViewCounterparties,
            onPeriodChange = filterVm::load,
            onApply = { feedVm.setFilter(it); showFilters = false }, onDismiss = { showFilters = false },
        )
    }
}

private val minusCircleIcon: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.ic_minus_circle), null, Modifier.size(16.dp))
}
