/*
 * Labels an account by name, appending the formatted balance only when requested and non-null.
 */
package pro.lornefen.app.feature.cashflow.components

import pro.lornefen.app.core.util.formatAmount
import pro.lornefen.app.data.model.cashflow.FinancialAccount

fun accountOptionLabel(
    account: FinancialAccount,
    showBalance: Boolean,
): String {
    // Copied into a local so the null check below smart-casts it for formatAmount.
    val currentBalance = account.currentBalance
    return if (showBalance && currentBalance != null) {
        "${account.name} · ${formatAmount(currentBalance, account.currencyCode)}"
    } else {
        account.name
    }
}
