/*
 * Shows the feed's filter sheet, which edits a local draft of a TransactionFilter through
 * dropdowns for type, account, category and counterparty and two date pickers. The draft reaches
 * the caller only through onApply. Reference lists come from FilterRefsUiState: a spinner shows
 * while they load, and an error row has a retry button that calls onPeriodChange. FilterDropdown
 * maps (id, name) pairs to a selected id or null. FilterDateField converts between ISO date
 * strings and the date picker's UTC milliseconds. Changing either date updates the draft first and
 * then calls onPeriodChange.
 */
package pro.lornefen.app.feature.cashflow.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import pro.lornefen.app.core.theme.fmBackground
import pro.lornefen.app.core.theme.fmRed
import pro.lornefen.app.core.util.shortDate
import pro.lornefen.app.data.model.cashflow.TransactionFilter

private val repeatButtonText: @Composable RowScope.() -> Unit = { Text("Повторить") }
private val resetButtonText: @Composable RowScope.() -> Unit = { Text("Сбросить") }
private val applyButtonText: @Composable RowScope.() -> Unit = { Text("Применить") }
private val anyOptionText: @Composable () -> Unit = { Text("— любой —") }
private val dashText: @Composable () -> Unit = { Text("—") }
private val okButtonText: @Composable RowScope.() -> Unit = { Text("Ок") }
private val clearButtonText: @Composable RowScope.() -> Unit = { Text("Очистить") }
private val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Отмена") }

/**
 * Лист фильтров ленты. Правит копию [filter]: «Сбросить» очищает копию, «Применить» отдаёт её
 * в [onApply], закрытие листа копию отбрасывает. Смена периода и «Повторить» зовут [onPeriodChange].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransactionFilterSheet(
    filter: TransactionFilter,
    refs: FilterRefsUiState,
    showCounterparty: Boolean,
    onPeriodChange: () -> Unit,
    onApply: (TransactionFilter) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on filter: when the caller passes a different filter, the draft restarts from it and
    // local edits are lost. Recompositions with an equal filter keep the edits.
    var draft by remember(filter) { mutableStateOf(filter) }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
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
            Text("Фильтры", style = MaterialTheme.typography.titleLarge)
            // The type dropdown stores the raw keys, so draft.type ends up null, "expense" or
            // "income".
            FilterDropdown("Тип", listOf("expense" to "Расход", "income" to "Доход"), draft.type) {
                draft = draft.copy(type = it)
            }
            when {
                // The loading check comes first, so the spinner hides any error. When neither
                // applies, nothing appears here, and the dropdowns below use whatever lists refs
                // currently holds.
                refs.isLoading -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                refs.error != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(refs.error, color = fmRed, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                    TextButton(onClick = onPeriodChange, content = repeatButtonText)
                }
            }
            // The account dropdown is hidden when its list is empty. The category dropdown is
            // always shown; with an empty list it offers only the "any" item.
            if (refs.accounts.isNotEmpty()) {
                FilterDropdown("Счёт", refs.accounts.map { it.id to it.name }, draft.accountId) {
                    draft = draft.copy(accountId = it)
                }
            }
            FilterDropdown("Статья", refs.categories.map { it.id to it.name }, draft.categoryId) {
                // Any category choice, including "any", also sets subcategoryId to null. This
                // keeps a subcategory picked under the previous category out of the draft.
                draft = draft.copy(categoryId = it, subcategoryId = null)
            }
            if (showCounterparty) {
                FilterDropdown("Контрагент", refs.counterparties.map { it.id to it.name }, draft.counterpartyId) {
                    draft = draft.copy(counterpartyId = it)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each date change writes the draft and then calls onPeriodChange, which receives
                // no arguments. The caller only learns that the period changed, not the new dates.
                FilterDateField("С", draft.dateFrom, Modifier.weight(1f)) { draft = draft.copy(dateFrom = it); onPeriodChange() }
                FilterDateField("По", draft.dateTo, Modifier.weight(1f)) { draft = draft.copy(dateTo = it); onPeriodChange() }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Reset replaces the draft with a default TransactionFilter but neither applies it
                // nor closes the sheet. The caller sees the cleared filter only after Apply.
                OutlinedButton(onClick = { draft = TransactionFilter() }, modifier = Modifier.weight(1f), content = resetButtonText)
                // Apply passes the current draft; the sheet does not close itself here.
                Button(onClick = { onApply(draft) }, modifier = Modifier.weight(1f), content = applyButtonText)
            }
        }
    }
}

/** Выпадающий список справочника; первый пункт «— любой —» снимает отбор. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FilterDropdown(
    label: String,
    options: List<Pair<String, String>>,
    selectedId: String?,
    onSelect: (String?) -> Unit,
) {
    // Each dropdown keeps its own expanded flag, so opening one menu does not affect the others.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        // The field shows the name of the option whose id equals selectedId. When selectedId is
        // null or absent from the current list, the value is empty and the field falls back to its
        // label and placeholder.
        OutlinedTextField(
            value = options.firstOrNull { it.first == selectedId }?.second.orEmpty(),
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            placeholder = anyOptionText,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled = true),
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The first item reports null to onSelect, which clears this part of the filter.
            DropdownMenuItem(text = anyOptionText, onClick = { onSelect(null); expanded = false })
            options.forEach { (id, name) ->
                DropdownMenuItem(text = { Text(name) }, onClick = { onSelect(id); expanded = false })
            }
        }
    }
}

/** Дата периода (ISO yyyy-MM-dd) через DatePicker: «Ок» ставит, «Очистить» снимает, «Отмена» закрывает. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FilterDateField(label: String, iso: String?, modifier: Modifier, onChange: (String?) -> Unit) {
    var show by remember { mutableStateOf(false) }
    // A null iso or a string that LocalDate.parse rejects (anything not in yyyy-MM-dd form) yields
    // null, so the field shows empty instead of throwing.
    val date = iso?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    Box(modifier) {
        OutlinedTextField(
            value = date?.let(::shortDate).orEmpty(),
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            placeholder = dashText,
            modifier = Modifier.fillMaxWidth(),
        )
        // The overlay matches the field's size and sits on top of it, so a tap opens the picker
        // instead of focusing the read-only text field.
        Box(Modifier.matchParentSize().clickable { show = true })
    }
    if (show) {
        // DatePicker works in UTC milliseconds, so the date goes in and comes back through UTC.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = date?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { show = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let {
                        // Reading the millis back in UTC gives the same calendar day that went in,
                        // and LocalDate.toString produces yyyy-MM-dd. If nothing is selected, OK
                        // just closes without calling onChange.
                        onChange(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString())
                    }
                    show = false
                }, content = okButtonText)
            },
            dismissButton = {
                Row {
                    // Clear passes null, removing this bound from the draft; Cancel only closes
                    // the dialog.
                    TextButton(onClick = { onChange(null); show = false }, content = clearButtonText)
                    TextButton(onClick = { show = false }, content = cancelButtonText)
                }
            },
        ) { DatePicker(state = pickerState) }
    }
}
