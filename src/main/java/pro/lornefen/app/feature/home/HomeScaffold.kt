/*
 * Picks the logged-in home screen from the selected view. KIOSK, EMPLOYEE and CASHFLOW each pass
 * the state and callbacks to their own scaffold, while any other view gets a two-tab layout over a
 * gradient background. That layout holds one NavController: its current back-stack entry decides
 * which bottom-bar item is highlighted, and its NavHost shows either a placeholder or
 * SettingsScreen. Both tabs switch through navTo, so each tab keeps its saved state across
 * switches.
 */
package pro.lornefen.app.feature.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import pro.lornefen.app.R
import pro.lornefen.app.core.theme.GradientBackground
import pro.lornefen.app.data.model.auth.AppView
import pro.lornefen.app.feature.cashflow.CashflowScaffold
import pro.lornefen.app.feature.employee.EmployeeScaffold
import pro.lornefen.app.feature.kiosk.KioskScaffold
import pro.lornefen.app.feature.settings.SettingsScreen
import pro.lornefen.app.session.AuthUiState

/**
 * Shared by the NavHost destinations, the tab click handlers and the selection checks; all three
 * must use the same string or a tab is never shown as selected.
 */
private const val ROUTE_HOME = "home"
private const val ROUTE_SETTINGS = "settings"

/**
 * Scaffold с NavigationBar: главная вкладка + «Настройки».
 * KIOSK, EMPLOYEE и CASHFLOW → отдельные экраны (без этой навигации).
 */
@Composable
fun HomeScaffold(
    state: AuthUiState.LoggedIn,
    onSwitchView: (AppView) -> Unit,
    onToggleBiometric: (Boolean) -> Unit,
    onLogout: () -> Unit,
    onCheckUpdates: () -> Unit,
    updateStatusText: String,
    updateAvailable: Boolean = false,
) {
    // Each special view returns before rememberNavController runs, so the bottom navigation below
    // exists only for the remaining views.
    if (state.selectedView == AppView.KIOSK) {
        KioskScaffold(state, onLogout, onCheckUpdates, updateStatusText, updateAvailable)
        return
    }
    if (state.selectedView == AppView.EMPLOYEE) {
        EmployeeScaffold(state, onSwitchView, onToggleBiometric, onLogout, onCheckUpdates, updateStatusText)
        return
    }
    if (state.selectedView == AppView.CASHFLOW) {
        CashflowScaffold(state, onSwitchView, onToggleBiometric, onLogout, onCheckUpdates, updateStatusText)
        return
    }
    val nav = rememberNavController()
    GradientBackground {
        Scaffold(
            containerColor = Color.Transparent,
            bottomBar = {
                val entry by nav.currentBackStackEntryAsState()
                val dest = entry?.destination
                NavigationBar(
                    modifier = Modifier.shadow(14.dp),
                    containerColor = Color.White,
                ) {
                    // Selection checks the whole destination hierarchy, so a route nested under
                    // this tab would still mark it; before any back-stack entry exists, neither
                    // item is selected. The label follows the current view's label rather than a
                    // fixed string.
                    NavigationBarItem(
                        selected = dest?.hierarchy?.any { it.route == ROUTE_HOME } == true,
                        onClick = { nav.navTo(ROUTE_HOME) },
                        icon = { Icon(painterResource(R.drawable.ic_grid), contentDescription = state.selectedView.label) },
                        label = { Text(state.selectedView.label) },
                    )
                    NavigationBarItem(
                        selected = dest?.hierarchy?.any { it.route == ROUTE_SETTINGS } == true,
                        onClick = { nav.navTo(ROUTE_SETTINGS) },
                        icon = {
                            Icon(
                                Icons.Filled.Settings,
                                contentDescription = stringResource(R.string.settings_title),
                            )
                        },
                        label = { Text(stringResource(R.string.settings_title)) },
                    )
                }
            },
        ) { inner ->
            NavHost(nav, startDestination = ROUTE_HOME, modifier = Modifier.padding(inner)) {
                // The home tab only greets the user by display name.
                composable(ROUTE_HOME) { ApprovalsHomePlaceholder(state.displayName) }
                // Settings receives the same callbacks the special scaffolds get, so switching
                // views from here re-runs the branch checks above.
                composable(ROUTE_SETTINGS) {
                    SettingsScreen(state, onSwitchView, onToggleBiometric, onLogout, onCheckUpdates, updateStatusText)
                }
            }
        }
    }
}

/**
 * Example: from Home, opening Settings and then tapping Home pops Settings and saves its state;
 * tapping Settings again restores that state instead of building a fresh screen.
 */
private fun NavHostController.navTo(route: String) =
    navigate(route) {
        popUpTo(graph.startDestinationId) { saveState = true }
        // Tapping the tab that is already on top does not push a second copy of it.
        launchSingleTop = true
        restoreState = true
    }
