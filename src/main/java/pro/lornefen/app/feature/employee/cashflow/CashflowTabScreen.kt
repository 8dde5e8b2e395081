/*
 * Hosts the cashflow tab, showing a transaction feed when the permissions allow viewing and an
 * invite card when they do not. Create, edit and convert-to-transfer sheets are drawn over it.
 * Each sheet is opened by its own state: the FAB sets the create flag, and the feed's onEdit and
 * onConvert callbacks store the chosen transaction. Sheet view models are keyed by counters, so a
 * new key builds a fresh instance instead of reusing a cached one. After a save or conversion the
 * feed is refreshed, and a snackbar is shown through the remembered coroutine scope.
 */
package pro.lornefen.app.feature.employee.cashflow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import pro.lornefen.app.core.theme.GlassCard
import pro.lornefen.app.core.theme.fmAccent
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.feature.cashflow.CashflowPermissions
import pro.lornefen.app.feature.cashflow.feed.ConvertToTransferSheet
import pro.lornefen.app.feature.cashflow.feed.ConvertToTransferViewModel
import pro.lornefen.app.navigation.LocalAppContainer

@Composable
fun CashflowTabScreen(perms: CashflowPermissions) {
    val container = LocalAppContainer.current
    // The feed view model exists only when canView is true and is null otherwise, so every later
    // refresh goes through a safe call and the sheets still work without a feed.
    val feedViewModel = if (perms.canView) viewModel<TransactionFeedViewModel>(
        factory = TransactionFeedViewModel.factory(container),
    ) else null

    // The create flag and both counters survive configuration changes, while the two transaction
    // holders use plain remember, so an open edit or convert sheet closes on recreation.
    var showCreateSheet by rememberSaveable { mutableStateOf(false) }
    // createKey is bumped only in onDone, so a dismissed create sheet that is reopened gets the
    // same view model instance, while the first open after a finished create gets a new one.
    var createKey by rememberSaveable { mutableStateOf(0) }
    // editKey is shared by the edit and convert sheets and bumped before each open; opening edit
    // for transaction 5 with editKey at 2 gives the key "edit-tx-5-3".
    var editKey by rememberSaveable { mutableStateOf(0) }
    var editingTransaction by remember { mutableStateOf<Transaction?>(null) }
    var convertingTransaction by remember { mutableStateOf<Transaction?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            if (perms.canCreate) {
                // The FAB is shown only with canCreate, and the create sheet can only be opened
                // from here.
                FloatingActionButton(
                    onClick = { showCreateSheet = true },
                    containerColor = fmAccent,
                    contentColor = Color.White,
                ) { Icon(Icons.Default.Add, contentDescription = "Новая проводка") }
            }
        },
        containerColor = Color.Transparent,
    ) { innerPadding ->
        if (feedViewModel != null) {
            CashflowFeedScreen(
                viewModel = feedViewModel,
                perms = perms,
                onEdit = { editKey++; editingTransaction = it },
                onConvert = { editKey++; convertingTransaction = it },
                modifier = Modifier.padding(innerPadding),
            )
        } else {
            CashflowInviteScreen(modifier = Modifier.padding(innerPadding))
        }
    }

    if (showCreateSheet) {
        // The key includes canViewCounterparties, which is also passed to the factory, so a change
        // in that permission builds a new instance rather than reusing one made under the old
        // value.
        val createViewModel = viewModel<CreateTransactionViewModel>(
            key = "create-tx-$createKey-${perms.canViewCounterparties}",
            factory = CreateTransactionViewModel.factory(container, perms.canViewCounterparties),
        )
        CreateTransactionSheet(
            viewModel = createViewModel,
            canViewBalances = perms.canViewBalances,
            onDismiss = { showCreateSheet = false },
            onDone = { createdTitle ->
                createKey++
                showCreateSheet = false
                feedViewModel?.refresh()
                if (createdTitle != null) {
                    // A snackbar appears only when the sheet reports a title. showSnackbar
                    // suspends, so it runs in the remembered scope and not in the callback itself.
                    scope.launch { snackbarHostState.showSnackbar(createdTitle) }
                }
            },
        )
    }

    editingTransaction?.let { tx ->
        // Пересоздаём VM на каждом открытии под новый ключ — иначе повторное
        // открытие листа редактирования встретило бы закэшированный
        // (уже загруженный) набор данных от прошлого открытия.
        val editViewModel = viewModel<CreateTransactionViewModel>(
            key = "edit-tx-${tx.id}-$editKey",
            factory = CreateTransactionViewModel.factory(container, perms.canViewCounterparties, tx),
        )
        // Unlike the convert sheet, dismissing this sheet also refreshes the feed, the same as a
        // completed save.
        CreateTransactionSheet(
            viewModel = editViewModel,
            canViewBalances = perms.canViewBalances,
            onDismiss = {
                editingTransaction = null
                feedViewModel?.refresh()
            },
            onDone = {
                editingTransaction = null
                feedViewModel?.refresh()
                scope.launch { snackbarHostState.showSnackbar("Проводка сохранена") }
            },
        )
    }

    // The convert key also takes editKey, so reopening conversion for the same transaction builds
    // a fresh view model.
    convertingTransaction?.let { tx ->
        val convertViewModel = viewModel<ConvertToTransferViewModel>(
            key = "convert-tx-${tx.id}-$editKey",
            factory = ConvertToTransferViewModel.factory(container, tx),
        )
        ConvertToTransferSheet(
            viewModel = convertViewModel,
            canViewBalances = perms.canViewBalances,
            onDismiss = { convertingTransaction = null },
            onDone = {
                convertingTransaction = null
                feedViewModel?.refresh()
                scope.launch { snackbarHostState.showSnackbar("Проводка стала переводом") }
            },
        )
    }
}

@Composable
fun CashflowInviteScreen(modifier: Modifier = Modifier) {
    // Fills the available space and centres the card both vertically and horizontally.
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GlassCard(content = emptyStateContent)
    }
}
