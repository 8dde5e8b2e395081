/*
 * Shows a modal bottom sheet driven entirely by the view model's state flow. The user picks the
 * second account through `selectAccount`. When the currencies differ, they also type a target
 * amount through `setTargetAmount`. They then press the button, which calls `submit`. No decisions
 * are made here beyond showing and hiding parts. The state's `done` flag is turned into a single
 * `onDone` callback.
 */
package pro.lornefen.app.feature.cashflow.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pro.lornefen.app.core.theme.fmAccent
import pro.lornefen.app.core.theme.fmBackground
import pro.lornefen.app.core.theme.fmRed
import pro.lornefen.app.core.theme.fmTextSecondary
import pro.lornefen.app.core.util.formatAmount
import pro.lornefen.app.data.model.cashflow.TransactionType
import pro.lornefen.app.feature.cashflow.components.accountOptionLabel
import pro.lornefen.app.feature.employee.ErrorState
import pro.lornefen.app.feature.employee.LoadingState

/**
 * Лист «Сделать переводом»: превращает расход/доход в перевод между своим
 * счётом проводки и выбранным счётом. Статья и контрагент проводки снимаются.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConvertToTransferSheet(
    viewModel: ConvertToTransferViewModel,
    canViewBalances: Boolean,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
) {
    // The flow is collected with lifecycle awareness, so every field read below comes from this
    // one snapshot and recomposes when the view model emits a new state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // With partial expansion skipped, the sheet opens straight to its full height instead of
    // stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This guard makes `onDone` fire at most once while this composition lives. If `done` goes
    // false → true → false → true, only the first rise calls `onDone`.
    var notifiedDone by remember { mutableStateOf(false) }
    // The effect restarts whenever `state.done` changes, not on every recomposition, so the check
    // runs only on real transitions of the flag.
    LaunchedEffect(state.done) {
        if (state.done && !notifiedDone) {
            notifiedDone = true
            onDone()
        }
    }

    // Dismissing calls `onDismiss` directly. Nothing here resets the view model, so any selection
    // made so far stays in its state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = fmBackground,
    ) {
        // `imePadding` is applied last, inside the scroll and the side padding, so the keyboard
        // pushes the amount field and button up rather than covering them.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Сделать переводом", style = MaterialTheme.typography.titleLarge)

            val tx = state.tx
            val ownAccount = state.ownAccount
            // `EXPENSE` means money leaves the entry's own account toward the chosen one. Every
            // other type is phrased as money arriving from the chosen account. If `ownAccount` is
            // null, the generic words stand in for its name.
            val direction = when (tx.type) {
                TransactionType.EXPENSE ->
                    "с «${ownAccount?.name ?: "счёта"}» на выбранный счёт"
                else -> "с выбранного счёта на «${ownAccount?.name ?: "счёт"}»"
            }
            // The amount is always formatted in the entry's own currency, even when the target
            // account uses another.
            Text(
                "${formatAmount(tx.amount, tx.currencyCode)}" +
                    " — перевод $direction. Статья и контрагент проводки будут сняты.",
                style = MaterialTheme.typography.bodyMedium,
                color = fmTextSecondary,
            )

            // Loading is checked before `loadError`, so a retry that is still in progress shows
            // the spinner rather than the old error. The title and description stay visible in all
            // three branches.
            when {
                state.isLoading -> LoadingState()
                state.loadError != null ->
                    ErrorState(
                        state.loadError!!,
                        viewModel::load,
                    )
                else -> {
                    // Выбор второго счёта — ExposedDropdownMenu (readOnly!).
                    var accountMenuExpanded by remember { mutableStateOf(false) }
                    // The expanded flag is remembered inside this branch, so it starts closed
                    // again whenever the branch leaves and re-enters composition, for example
                    // after a reload.
                    ExposedDropdownMenuBox(
                        expanded = accountMenuExpanded,
                        onExpandedChange = { accountMenuExpanded = it },
                    ) {
                        // Typing is disabled and `onValueChange` ignores input, so the menu is the
                        // only way to change the value. Balances appear in the label only when
                        // `canViewBalances` is true.
                        OutlinedTextField(
                            value = state.counterpartAccount
                                ?.let { accountOptionLabel(it, canViewBalances) }
                                ?: "— выберите счёт —",
                            onValueChange = {},
                            readOnly = true,
                            label = {
                                Text(
                                    if (tx.type == TransactionType.EXPENSE) "На счёт" else "Со счёта",
                                )
                            },
                            trailingIcon = {
                                ExposedDropdownMenuDefaults.TrailingIcon(expanded = accountMenuExpanded)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .menuAnchor(
                                    type = MenuAnchorType.PrimaryNotEditable,
                                    enabled = true,
                                ),
                        )
                        // One item is built per entry in `candidateAccounts`. An empty list opens
                        // an empty menu, and the field keeps showing the placeholder.
                        ExposedDropdownMenu(
                            expanded = accountMenuExpanded,
                            onDismissRequest = { accountMenuExpanded = false },
                        ) {
                            // A click sends only the account id to the view model and closes the
                            // menu. The field then shows whatever `counterpartAccount` the next
                            // state carries.
                            state.candidateAccounts.forEach { account ->
                                DropdownMenuItem(
                                    text = { Text(accountOptionLabel(account, canViewBalances)) },
                                    onClick = {
                                        viewModel.selectAccount(account.id)
                                        accountMenuExpanded = false
                                    },
                                )
                            }
                        }
                    }

                    // The raw text goes to `setTargetAmount` unparsed. The `Decimal` keyboard is
                    // only an input hint and does not stop other characters from arriving.
                    if (state.isCrossCurrency) {
                        OutlinedTextField(
                            value = state.targetAmountInput,
                            onValueChange = viewModel::setTargetAmount,
                            label = { Text(state.targetAmountLabel) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    // A null `error` shows nothing. Any message is placed between the inputs and
                    // the button.
                    state.error?.let {
                        Text(it, color = fmRed, style = MaterialTheme.typography.bodyMedium)
                    }

                    // Whether the button is enabled depends solely on `canSubmit`. This composable
                    // does not itself check that an account or amount was chosen.
                    Button(
                        onClick = viewModel::submit,
                        enabled = state.canSubmit,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = fmAccent),
                    ) {
                        // `isSubmitting` only swaps the button's content. It does not disable the
                        // button here; that depends on `canSubmit` also being false meanwhile.
                        if (state.isSubmitting) {
                            // Спиннер в кнопке на время сохранения.
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = Color.White,
                                strokeWidth = 2.dp,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("Сохранение…")
                        } else {
                            Text("Сделать переводом")
                        }
                    }
                }
            }
        }
    }
}
