/*
 * Shows a modal bottom sheet for one transaction. The sheet has a header with the amount, title,
 * date, account, counterparty and comment, then a read-only attachments list, then the edit,
 * convert and delete buttons that availableActions allows for the given permissions. Deletion goes
 * through TransactionActionsViewModel: the delete button asks it for confirmation, the dialog
 * confirms or cancels, and the sheet watches the state's deleted flag to call onDeleted. Closing
 * the sheet reports the state's needsRefresh flag through onDismiss. amountLabel and titleOf build
 * the text shared by the header and the confirmation dialog.
 */
package pro.lornefen.app.feature.cashflow.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import pro.lornefen.app.core.theme.fmAccent
import pro.lornefen.app.core.theme.fmBackground
import pro.lornefen.app.core.theme.fmGreen
import pro.lornefen.app.core.theme.fmRed
import pro.lornefen.app.core.theme.fmTextPrimary
import pro.lornefen.app.core.theme.fmTextSecondary
import pro.lornefen.app.core.util.formatAmount
import pro.lornefen.app.core.util.parseDateFlexible
import pro.lornefen.app.core.util.shortDate
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.data.model.cashflow.TransactionType
import pro.lornefen.app.feature.cashflow.CashflowPermissions
import pro.lornefen.app.feature.cashflow.attachments.AttachmentsSection
import pro.lornefen.app.feature.cashflow.attachments.AttachmentsViewModel
import pro.lornefen.app.navigation.LocalAppContainer

private val okButtonText: @Composable RowScope.() -> Unit = { Text("Ок") }
private val editButtonText: @Composable RowScope.() -> Unit = { Text("Редактировать") }
private val transferButtonText: @Composable RowScope.() -> Unit = { Text("Сделать переводом") }
/**
 * Only this label is tinted fmRed.
 */
private val deleteButtonText: @Composable RowScope.() -> Unit = { Text("Удалить", color = fmRed) }
private val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Отмена") }
private val deleteConfirmText: @Composable () -> Unit = { Text("Удалить проводку?") }

/**
 * Bottom sheet over a transaction — a "details card" that hosts [AttachmentsSection]
 * together with the actions the user is allowed to perform.
 *
 * The sheet uses `skipPartiallyExpanded = true` so it doesn't first surface at
 * half-height and then jump.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransactionActionsSheet(
    tx: Transaction,
    perms: CashflowPermissions,
    onEdit: (Transaction) -> Unit,
    onConvert: (Transaction) -> Unit,
    onDeleted: () -> Unit,
    onDismiss: (refresh: Boolean) -> Unit,
) {
    val container = LocalAppContainer.current
    // The key includes tx.id, so each transaction gets its own instance in the hosting
    // ViewModelStore. Without it, a sheet for a second transaction would reuse the instance that
    // the factory built for the first tx.
    val viewModel: TransactionActionsViewModel = viewModel(
        key = "tx-actions-${tx.id}",
        factory = TransactionActionsViewModel.factory(container, tx),
    )
    // Attachments VM lives the same lifetime as the sheet; keyed on tx so two open
    // sheets don't share state.
    val attachmentsViewModel: AttachmentsViewModel = viewModel(
        key = "att-view-${tx.id}",
        factory = AttachmentsViewModel.factory(container, tx.id),
    )
    val state by viewModel.state.collectAsStateWithLifecycle()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The action set is recomputed only when tx or perms change. An empty result hides the whole
    // button block, including the error row.
    val actions = remember(tx, perms) {
        availableActions(tx, perms)
    }

    // Keyed on Unit, so reset is called once each time the sheet enters composition and not on
    // recomposition. The keyed view model can survive from an earlier opening of the sheet for the
    // same transaction.
    LaunchedEffect(Unit) { viewModel.reset() }
    // Keyed on the flag, so the effect reruns only when deleted changes. onDeleted fires when it
    // turns true, not on every recomposition.
    LaunchedEffect(state.deleted) {
        if (state.deleted) onDeleted()
    }

    // A swipe, back press or scrim tap passes the current needsRefresh value, so the caller learns
    // whether this sheet's state flagged a refresh.
    ModalBottomSheet(
        onDismissRequest = { onDismiss(state.needsRefresh) },
        sheetState = sheetState,
        containerColor = fmBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ── Header: amount + title + date + account ─────────────────────────
            SheetHeader(transaction = tx)
            HorizontalDivider()

            // ── Attachments section ─────────────────────────────────────────────
            AttachmentsSection(
                viewModel = attachmentsViewModel,
                editable = false,
                imageLoader = container.imageLoader,
            )

            // ── Action buttons ──────────────────────────────────────────────────
            if (actions.isEmpty()) {
                // With no allowed actions, only transfers get an explanatory note; any other
                // transaction shows nothing below the attachments.
                if (tx.isTransfer) {
                    Text(
                        text = "Переводы редактируются и удаляются в веб-версии",
                        color = fmTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
                HorizontalDivider()
                // The row appears only while state.error is non-null. Its OK button hands the
                // error back through consumeError.
                state.error?.let { msg ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = msg,
                            color = fmRed,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(1f),
                        )
                        TextButton(onClick = viewModel::consumeError) { Text("OK") }
                    }
                }
                // All three buttons use enabled = !state.isDeleting, so edit and convert cannot
                // start while a delete is in flight.
                if (TransactionAction.EDIT in actions) {
                    Button(
                        onClick = { onEdit(tx) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = fmAccent),
                        enabled = !state.isDeleting,
                    ) { Text("Редактировать") }
                }
                if (TransactionAction.CONVERT_TO_TRANSFER in actions) {
                    OutlinedButton(
                        onClick = { onConvert(tx) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        enabled = !state.isDeleting,
                    ) { Text("Конвертировать в перевод") }
                }
                if (TransactionAction.DELETE in actions) {
                    // The button only calls requestDelete. The dialog at the end of this function
                    // appears once state.confirmDelete is true, and its confirm button is the only
                    // place here that calls confirmDelete.
                    OutlinedButton(
                        onClick = viewModel::requestDelete,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        enabled = !state.isDeleting,
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = fmRed,
                        ),
                    ) {
                        // While isDeleting is true, the label becomes a small red spinner followed
                        // by progress text; the button is disabled at the same time.
                        if (state.isDeleting) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = fmRed,
                                strokeWidth = 2.dp,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("Удаление…")
                        } else {
                            Text("Удалить")
                        }
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the ModalBottomSheet content, so it shows as a separate dialog.
    // Dismissing it by back press or an outside tap calls cancelDelete, the same as the cancel
    // button.
    if (state.confirmDelete) {
        AlertDialog(
            onDismissRequest = viewModel::cancelDelete,
            title = { Text("Удалить операцию?") },
            text = {
                Text(
                    "${amountLabel(tx)} · ${titleOf(tx)}. " +
                        "Действие нельзя отменить.",
                )
            },
            confirmButton = {
                TextButton(onClick = viewModel::confirmDelete) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = viewModel::cancelDelete) { Text("Отмена") }
            },
        )
    }
}

@Composable
private fun SheetHeader(transaction: Transaction) {
    // Only INCOME is tinted fmGreen. Every other type, transfers included, uses fmTextPrimary for
    // the amount.
    val isIncome = transaction.type == TransactionType.INCOME
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = amountLabel(transaction),
            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.SemiBold),
            color = if (isIncome) fmGreen else fmTextPrimary,
        )
        Text(
            text = titleOf(transaction),
            style = MaterialTheme.typography.titleMedium,
            color = fmTextPrimary,
        )
        // When parseDateFlexible returns null, the raw transaction.date string is shown unchanged
        // rather than an empty label.
        val dateLabel = parseDateFlexible(transaction.date)?.let(::shortDate) ?: transaction.date
        // listOfNotNull drops a missing account or counterparty, and the counterparty is always
        // left out for transfers. For example, a transfer from account "Cash" gives the formatted
        // date, then " · ", then "Cash".
        val richLine = listOfNotNull(
            dateLabel,
            transaction.account?.name,
            transaction.counterparty?.name?.takeIf { !transaction.isTransfer },
        ).joinToString(" · ")
        Text(
            text = richLine,
            style = MaterialTheme.typography.bodyMedium,
            color = fmTextSecondary,
        )
        // A null comment or one made only of whitespace adds no line at all.
        transaction.comment?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodyMedium,
                color = fmTextPrimary,
            )
        }
    }
}

private fun amountLabel(tx: Transaction): String {
    // Only INCOME gets "+"; every other type gets U+2212, the minus sign, not a hyphen. An expense
    // of 1500 therefore reads "−" followed by whatever formatAmount returns for 1500 and the
    // currency code.
    val sign = if (tx.type == TransactionType.INCOME) "+" else "\u2212"
    return sign + formatAmount(tx.amount, tx.currencyCode)
}

private fun titleOf(tx: Transaction): String {
    // A transfer's title uses the source and target account names, and each one falls back to a
    // generic account word when transfer or the account is null.
    if (tx.isTransfer) {
        val from = tx.transfer?.fromAccount?.name ?: "Счёт"
        val to = tx.transfer?.toAccount?.name ?: "Счёт"
        return "«$from» → «$to»"
    }
    val primary = tx.category?.name
    val secondary = tx.subcategory?.name
    // Category and subcategory are joined with " · ". A category "Rent" with no subcategory gives
    // "Rent". When both are null the joined string is empty, and the "no category" placeholder is
    // used instead.
    return listOfNotNull(primary, secondary).joinToString(" · ").ifEmpty { "Без статьи" }
}
