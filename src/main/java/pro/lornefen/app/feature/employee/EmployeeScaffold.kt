/*
 * Builds the employee area: a transparent Scaffold over a gradient background whose bottom bar of
 * tabs drives a NavHost that opens on the dashboard. The bar reads the current back stack entry to
 * mark the selected tab, and every tab switch goes through NavTab, which keeps one saved stack per
 * tab above the start destination. The cashflow tab is shown only when employeeCashflowTabVisible
 * allows it. Settings is opened from the profile screen, and the session callbacks given to
 * EmployeeScaffold are passed on to SettingsScreen unchanged.
 */
package pro.lornefen.app.feature.employee

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import pro.lornefen.app.R
import pro.lornefen.app.core.theme.GradientBackground
import pro.lornefen.app.data.model.auth.AppView
import pro.lornefen.app.data.model.auth.employeeCashflowTabVisible
import pro.lornefen.app.feature.cashflow.cashflowPermissions
import pro.lornefen.app.feature.employee.cashflow.CashflowTabScreen
import pro.lornefen.app.feature.employee.dashboard.EmployeeDashboardScreen
import pro.lornefen.app.feature.employee.profile.EmployeeProfileScreen
import pro.lornefen.app.feature.employee.qr.QrCodeScreen
import pro.lornefen.app.feature.employee.shifts.ShiftsCalendarScreen
import pro.lornefen.app.feature.settings.SettingsScreen
import pro.lornefen.app.session.AuthUiState

/**
 * Route strings shared by the NavHost registrations and the tabs; a tab is marked selected only
 * when its route exactly equals a route in the current destination's hierarchy.
 */
private const val ROUTE_DASHBOARD = "emp_dashboard"
private const val ROUTE_SHIFTS = "emp_shifts"
private const val ROUTE_CASHFLOW = "emp_cashflow"
private const val ROUTE_QR = "emp_qr"
private const val ROUTE_PROFILE = "emp_profile"
/**
 * Settings has no tab, so while it is open none of the tab routes match and no tab is marked
 * selected.
 */
private const val ROUTE_SETTINGS = "emp_settings"

@Composable
fun EmployeeScaffold(
    state: AuthUiState.LoggedIn,
    onSwitchView: (AppView) -> Unit,
    onToggleBiometric: (Boolean) -> Unit,
    onLogout: () -> Unit,
    onCheckUpdates: () -> Unit,
    updateStatusText: String,
) {
    // The bottom bar and the NavHost must share this one remembered controller, or the selection
    // would not follow the screens shown.
    val nav = rememberNavController()
    GradientBackground {
        // The bar observes the back stack entry as state, so it recomposes after each navigation;
        // before the first entry exists the destination is null and no tab is selected.
        Scaffold(
            containerColor = Color.Transparent,
            bottomBar = {
                val entry = nav.currentBackStackEntryAsState().value
                val destination = entry?.destination
                NavigationBar(
                    containerColor = Color.White,
                    modifier = Modifier.shadow(elevation = 14.dp)
                ) {
                    NavTab(destination, nav, ROUTE_DASHBOARD, R.drawable.ic_home, "Главная")
                    NavTab(destination, nav, ROUTE_SHIFTS, R.drawable.ic_calendar, "Смены")
                    // Hiding this tab does not remove the cashflow route below, which stays
                    // registered and reachable by a navigate call.
                    if (
                        employeeCashflowTabVisible(state.canViewCashflow, state.canCreateCashflow)
                    ) {
                        NavTab(destination, nav, ROUTE_CASHFLOW, R.drawable.ic_wallet, "Финансы")
                    }
                    NavTab(destination, nav, ROUTE_QR, R.drawable.ic_qr, "QR")
                    NavTab(destination, nav, ROUTE_PROFILE, R.drawable.ic_person, "Профиль")
                }
            },
        ) { innerPadding ->
            NavHost(nav, ROUTE_DASHBOARD, modifier = Modifier.padding(innerPadding)) {
                // Start destination; NavTab pops back to it on every tab switch, so it stays at
                // the bottom of the stack.
                composable(ROUTE_DASHBOARD) {
                    EmployeeDashboardScreen(state.displayName, state.organizationName)
                }
                composable(ROUTE_SHIFTS) { ShiftsCalendarScreen() }
                composable(ROUTE_CASHFLOW) {
                    CashflowTabScreen(state.cashflowPermissions())
                }
                composable(ROUTE_QR) { QrCodeScreen(state.displayName, state.organizationName) }
                // launchSingleTop stops repeated taps from stacking duplicate settings entries on
                // top of profile.
                composable(ROUTE_PROFILE) {
                    EmployeeProfileScreen(
                        onOpenSettings = { nav.navigate(ROUTE_SETTINGS) { launchSingleTop = true } },
                    )
                }
                composable(ROUTE_SETTINGS) {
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
}

/**
 * Draws one bottom-bar item that is selected when its route is in the current hierarchy and that
 * navigates to that route on click.
 */
@Composable
private fun RowScope.NavTab(
    destination: NavDestination?,
    nav: NavHostController,
    route: String,
    iconRes: Int,
    label: String,
) {
    // The comparison with true turns a null destination or null hierarchy into false rather than
    // null.
    val selected = destination?.hierarchy?.any { it.route == route } == true
    NavigationBarItem(
        selected = selected,
        onClick = {
            nav.navigate(route) {
                // Saving on pop and restoring on arrival keeps each tab's own stack: open settings
                // from profile, switch to shifts, then tap profile and settings comes back.
                popUpTo(nav.graph.startDestinationId) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        },
        icon = { Icon(painterResource(iconRes), contentDescription = label) },
        label = { Text(label) },
    )
}
