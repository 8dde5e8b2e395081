/*
 * Turns permission strings into the views a user may open and picks the first one to show, by
 * passing availableViews output to defaultView; the rest are single-permission finance checks.
 */
package pro.lornefen.app.data.model.auth

enum class AppView(val label: String) {
    APPROVALS("Согласование"),
    EMPLOYEE("Сотрудник"),
    CASHFLOW("Финансы"),
    KIOSK("Киоск");
}

/** Available views from view permissions. */
fun availableViews(perms: List<String>, isKiosk: Boolean = false): List<AppView> {
    // Kiosk mode overrides permissions entirely and offers only the kiosk view.
    if (isKiosk) return listOf(AppView.KIOSK)
    val views = mutableListOf<AppView>()
    // Adding in this order keeps the result ordered approvals, employee, cashflow.
    if ("views:approvals" in perms || "views:full" in perms) views.add(AppView.APPROVALS)
    if ("views:employee" in perms) views.add(AppView.EMPLOYEE)
    if ("cashflow:view" in perms) views.add(AppView.CASHFLOW)
    // Fallback when no view permission is granted
    return if (views.isEmpty()) listOf(AppView.APPROVALS) else views
}

fun defaultView(available: List<AppView>): AppView {
    // Prefers employee, then cashflow; for example [APPROVALS, CASHFLOW] yields CASHFLOW, and an
    // empty list yields APPROVALS.
    return when {
        AppView.EMPLOYEE in available -> AppView.EMPLOYEE
        AppView.CASHFLOW in available -> AppView.CASHFLOW
        else -> available.firstOrNull() ?: AppView.APPROVALS
    }
}

/** Financial permissions. */
fun canViewCashflow(perms: List<String>): Boolean = "cashflow:view" in perms
/**
 * Each check is exact string membership, so views:full grants none of these.
 */
fun canCreateCashflow(perms: List<String>): Boolean = "cashflow:create" in perms
fun canEditCashflow(perms: List<String>): Boolean = "cashflow:edit" in perms
fun canDeleteCashflow(perms: List<String>): Boolean = "cashflow:delete" in perms
fun canViewAccounts(perms: List<String>): Boolean = "accounts:view" in perms
fun canViewBalances(perms: List<String>): Boolean = "accounts:view_balances" in perms
fun canViewCounterparties(perms: List<String>): Boolean = "counterparties:view" in perms

/**
 * Employee finance tab: visible when the employee may view or create cashflow entries.
 */
fun employeeCashflowTabVisible(canViewCashflow: Boolean, canCreateCashflow: Boolean): Boolean =
    canCreateCashflow || canViewCashflow
