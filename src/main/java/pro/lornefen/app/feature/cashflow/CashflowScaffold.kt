/*
 * Builds the cashflow section: a bottom navigation bar switching four routes in a NavHost, plus
 * create, edit and convert sheets drawn over the scaffold. The ViewModels are created once here,
 * keyed by a session fingerprint, and passed down. The feed ViewModel is therefore the same
 * instance for Home, Feed and Accounts, so a filter set from Home or Accounts is what the Feed tab
 * shows. Tab changes go through navTo, which keeps a shallow back stack with saved per-tab state.
 * When any sheet finishes, the feed, home and accounts data are reloaded so every tab reflects the
 * change, and a snackbar confirms it.
 */
package pro.lornefen.app.feature.cashflow

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import kotlinx.coroutines.launch

import pro.lornefen.app.R
import pro.lornefen.app.core.theme.GradientBackground
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.data.model.cashflow.TransactionFilter
import pro.lornefen.app.data.model.auth.AppView
import pro.lornefen.app.feature.cashflow.accounts.AccountsScreen
import pro.lornefen.app.feature.cashflow.accounts.AccountsViewModel
import pro.lornefen.app.feature.cashflow.feed.CashflowFeedTab
import pro.lornefen.app.feature.cashflow.feed.ConvertToTransferSheet
import pro.lornefen.app.feature.cashflow.feed.ConvertToTransferViewModel
import pro.lornefen.app.feature.cashflow.feed.TransactionFilterViewModel
import pro.lornefen.app.feature.cashflow.home.CashflowHomeScreen
import pro.lornefen.app.feature.cashflow.home.CashflowHomeViewModel
import pro.lornefen.app.feature.employee.cashflow.CreateTransactionSheet
import pro.lornefen.app.feature.employee.cashflow.CreateTransactionViewModel
import pro.lornefen.app.feature.employee.cashflow.TransactionFeedViewModel
import pro.lornefen.app.feature.settings.SettingsScreen
import pro.lornefen.app.navigation.LocalAppContainer
import pro.lornefen.app.session.AuthUiState

/**
 * Route strings serve both as NavHost destinations and as the values NavTab compares against to
 * mark the selected tab, so each must be unique and spelled identically in both places.
 */
private const val ROUTE_HOME = "cf_home"
private const val ROUTE_FEED = "cf_feed"
private const val ROUTE_ACCOUNTS = "cf_accounts"
private const val ROUTE_MORE = "cf_more"

@Composable
fun CashflowScaffold(
    state: AuthUiState.LoggedIn,
    onSwitchView: (AppView) -> Unit,
    onToggleBiometric: (Boolean) -> Unit,
    onLogout: () -> Unit,
    onCheckUpdates: () -> Unit,
    updateStatusText: String,
) {
    // The app container is handed to every ViewModel factory below.
    val container = LocalAppContainer.current
    val navController = rememberNavController()
    // Ключ ViewModel зависит от пользователя и контекста сессии.
    val ownerKey = "${state.email ?: "anon"}|${state.useLiveAPI}|${state.organizationName ?: "-"}" +
        "|${state.canViewAccounts}|${state.canViewCounterparties}"
    // Лента общая для Главной и вкладки «Лента».
    val feedVm: TransactionFeedViewModel = viewModel(key = "cf-feed-$ownerKey", factory = TransactionFeedViewModel.factory(container))
    // canViewAccounts is baked into the factory, and because it is also part of ownerKey, a change
    // of that flag produces a new instance instead of reusing one built with the old value.
    val homeVm: CashflowHomeViewModel = viewModel(key = "cf-home-$ownerKey", factory = CashflowHomeViewModel.factory(container, state.canViewAccounts))
    val filterVm: TransactionFilterViewModel = viewModel(
        key = "cf-filter-$ownerKey",
        factory = TransactionFilterViewModel.factory(container, state.canViewAccounts, state.canViewCounterparties),
    )
    // Stays null without the accounts permission, so every later reload uses accountsVm?.load()
    // and AccountsScreen receives null.
    val accountsVm: AccountsViewModel? = if (state.canViewAccounts) {
        viewModel(key = "cf-accounts-$ownerKey", factory = AccountsViewModel.factory(container))
    } else null
    // rememberSaveable keeps the create sheet open across activity recreation, and createKey keeps
    // the same ViewModel key, so an unsaved draft is found again. editingTx and convertingTx use
    // plain remember and are lost on recreation, which closes those sheets.
    var showCreate by rememberSaveable { mutableStateOf(false) }
    var createKey by rememberSaveable { mutableStateOf(0) }
    // Счётчик в ключе ViewModel даёт свежий экземпляр при каждом открытии правки или конвертации.
    var editKey by rememberSaveable { mutableStateOf(0) }
    // Редактируемая транзакция.
    var editingTx by remember { mutableStateOf<Transaction?>(null) }
    // Транзакция, конвертируемая в перемещение между счетами.
    var convertingTx by remember { mutableStateOf<Transaction?>(null) }
    // One SnackbarHostState is shared by the Scaffold's host and the onDone handlers of all three
    // sheets.
    val snackbar = remember { SnackbarHostState() }
    // showSnackbar suspends while the sheet callbacks are plain lambdas, so the call is launched
    // here. The coroutine is cancelled when this composable leaves the composition.
    val scope = rememberCoroutineScope()

    GradientBackground {
        // The container colour is transparent so the GradientBackground behind it shows through.
        Scaffold(
            containerColor = Color.Transparent,
            snackbarHost = { SnackbarHost(snackbar) },
            bottomBar = {
                val entry by navController.currentBackStackEntryAsState()
                val currentRoute = entry?.destination
                NavigationBar(
                    containerColor = Color.White,
                    modifier = Modifier.shadow(14.dp),
                ) {
                    // Tab order is Home, Feed, optional "+" item, Accounts, More. The "+" item
                    // appears only when canCreateCashflow is true.
                    NavTab(currentRoute, navController, ROUTE_HOME, R.drawable.ic_home, "Главная")
                    NavTab(currentRoute, navController, ROUTE_FEED, R.drawable.ic_grid, "Лента")
                    if (state.canCreateCashflow) {
                        // The "+" item is never selected and does not navigate; it only raises the
                        // create sheet.
                        NavigationBarItem(
                            selected = false,
                            onClick = { showCreate = true },
                            icon = { Text("+") },
                            label = { Text("Добавить") },
                        )
                    }
                    // The Accounts tab is shown whatever canViewAccounts is; in that case
                    // AccountsScreen is given a null viewModel.
                    NavTab(currentRoute, navController, ROUTE_ACCOUNTS, R.drawable.ic_wallet, "Счета")
                    NavTab(currentRoute, navController, ROUTE_MORE, R.drawable.ic_bars, "Ещё")
                }
            },
        ) { innerPadding ->
            NavHost(
                navController = navController,
                startDestination = ROUTE_HOME,
                modifier = Modifier.padding(innerPadding),
            ) {
                // Home is the start destination and the target of popUpTo in navTo.
                composable(ROUTE_HOME) {
                    CashflowHomeScreen(
                        viewModel = homeVm,
                        displayName = state.displayName,
                        organizationName = state.organizationName,
                        canViewBalances = state.canViewBalances,
                        canCreateCashflow = state.canCreateCashflow,
                        onOpenAccount = { account ->
                            // Тап по блоку Счёта ведёт в ленту с уже применённым фильтром по этому счёту.
                            openFeedWith(feedVm, navController, TransactionFilter(accountId = account.id))
                        },
                        onOpenCategory = { filter ->
                            openFeedWith(feedVm, navController, filter)
                        },
                        onOpenFeed = {
                            openFeedWith(feedVm, navController, TransactionFilter())
                        },
                        onAddExpense = { showCreate = true },
                    )
                }
                composable(ROUTE_FEED) {
                    // Permissions are recomputed from state each time this destination composes.
                    val permissions = state.cashflowPermissions()
                    // editKey is incremented before the transaction is set, so each opening gets a
                    // new ViewModel key. For example, tx 7 opened with editKey 0 uses
                    // "cf-edit-tx-7-1"; closing and reopening it uses "cf-edit-tx-7-2", so an
                    // earlier draft is not reused.
                    CashflowFeedTab(
                        feedVm = feedVm,
                        filterVm = filterVm,
                        perms = permissions,
                        onEdit = { tx -> editKey++; editingTx = tx },
                        onConvert = { tx -> editKey++; convertingTx = tx },
                        // Перезагрузка ленты также обновляет Главную и счета.
                        onChanged = {
                            homeVm.refresh()
                            accountsVm?.load()
                        },
                    )
                }
                composable(ROUTE_ACCOUNTS) {
                    AccountsScreen(
                        viewModel = accountsVm,
                        canViewBalances = state.canViewBalances,
                        onOpenAccount = { account ->
                            // Тап на карточке счёта ведёт в ленту с уже применённым фильтром по этому счёту.
                            openFeedWith(feedVm, navController, TransactionFilter(accountId = account.id))
                        },
                    )
                }
                // Settings receives the session state and the outer callbacks unchanged.
                composable(ROUTE_MORE) {
                    SettingsScreen(
                        state = state,
                        onSwitchView = onSwitchView,
                        onToggleBiometric = onToggleBiometric,
                        onLogout = onLogout,
                        onCheckUpdates = onCheckUpdates,
                        updateStatusText = updateStatusText,
                    )
                }
            }
        }
    }

    // The sheets are composed after the Scaffold, outside the NavHost, so they open over whichever
    // tab is current.
    if (showCreate) {
        // createKey в ключе ViewModel даёт свежий экземпляр после сохранения, ownerKey — в сессии другого пользователя.
        val createVm: CreateTransactionViewModel = viewModel(
            key = "cf-create-tx-$createKey-$ownerKey",
            factory = CreateTransactionViewModel.factory(container, state.canViewCounterparties),
        )
        // On success createKey is bumped first so the next opening gets a fresh ViewModel, for
        // example key 0 to 1. Dismissing without saving leaves the key as is, so the draft
        // reappears on reopening. The snackbar is shown only when onDone passes a non-null
        // message.
        CreateTransactionSheet(
            viewModel = createVm,
            canViewBalances = state.canViewBalances,
            onDismiss = { showCreate = false },
            onDone = { toast ->
                createKey++
                showCreate = false
                feedVm.refresh()
                homeVm.refresh()
                accountsVm?.load()
                if (toast != null) scope.launch { snackbar.showSnackbar(toast) }
            },
        )
    }

    // Лист редактирования: тот же Sheet, что и для создания; ViewModel заполняется из транзакции.
    editingTx?.let { tx ->
        val editVm: CreateTransactionViewModel = viewModel(
            key = "cf-edit-tx-${tx.id}-$editKey",
            factory = CreateTransactionViewModel.factory(container, state.canViewCounterparties, existing = tx),
        )
        // Dismissing the edit sheet still reloads the feed. Saving reloads the feed, home and
        // accounts and always shows the same message.
        CreateTransactionSheet(
            viewModel = editVm,
            canViewBalances = state.canViewBalances,
            onDismiss = { editingTx = null; feedVm.refresh() },
            onDone = {
                editingTx = null
                feedVm.refresh()
                homeVm.refresh()
                accountsVm?.load()
                scope.launch { snackbar.showSnackbar("Сохранено") }
            },
        )
    }

    // Лист конвертации: ключ по транзакции и editKey, чтобы повторное открытие давало свежий ViewModel.
    convertingTx?.let { tx ->
        val convertVm: ConvertToTransferViewModel = viewModel(
            key = "cf-convert-tx-${tx.id}-$editKey",
            factory = ConvertToTransferViewModel.factory(container, tx),
        )
        // Dismissing conversion clears the sheet without any reload. Completion reloads all three
        // sources, as the other sheets do.
        ConvertToTransferSheet(
            viewModel = convertVm,
            canViewBalances = state.canViewBalances,
            onDismiss = { convertingTx = null },
            onDone = {
                convertingTx = null
                feedVm.refresh()
                homeVm.refresh()
                accountsVm?.load()
                scope.launch { snackbar.showSnackbar("Операция конвертирована в Перемещение") }
            },
        )
    }
}

/**
 * Применить фильтр к ленте и открыть вкладку «Лента».
 */
private fun openFeedWith(feedVm: TransactionFeedViewModel, navController: NavHostController, filter: TransactionFilter) {
    // The filter is set on the shared feed ViewModel before navigating, so the Feed route composes
    // with the filter already applied. It then persists until it is changed again.
    feedVm.setFilter(filter)
    navTo(navController, ROUTE_FEED)
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.NavTab(
    currentRoute: NavDestination?,
    navController: NavHostController,
    route: String,
    iconRes: Int,
    label: String,
) {
    // A tab counts as selected when any destination in the current destination's hierarchy has its
    // route. A null destination selects nothing.
    NavigationBarItem(
        selected = currentRoute?.hierarchy?.any { it.route == route } == true,
        onClick = { navTo(navController, route) },
        icon = {
            Icon(painterResource(iconRes), contentDescription = label)
        },
        label = { Text(label) },
    )
}

/**
 * Every tab switch, including those from openFeedWith, goes through this helper.
 */
private fun navTo(navController: NavHostController, route: String) {
    navController.navigate(route) {
        // Popping to the start destination keeps the back stack at Home plus at most one tab, so
        // Back from any tab returns to Home. saveState stores the popped tab's state for later
        // restoration.
        popUpTo(navController.graph.startDestinationId) { saveState = true }
        // launchSingleTop stops repeated taps on the current tab from stacking duplicate copies of
        // it.
        launchSingleTop = true
        // restoreState brings back the state saved for the target route when it was last popped,
        // such as its scroll position.
        restoreState = true
    }
}
