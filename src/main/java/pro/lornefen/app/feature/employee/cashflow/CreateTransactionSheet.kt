/*
 * Shows a modal bottom sheet for creating or editing a cash-flow entry. Every value comes from
 * CreateTransactionViewModel's state flow, and every edit goes back through one of its setters.
 * CreateTransactionSheet shows a loading view, an error view or FormBody. FormBody decides which
 * controls appear from the entry kind and from whether an existing entry is loaded, and builds
 * them from DateField, StagedFilesRow, AdditionalSection and ReferenceDropdown. Saving goes
 * through viewModel.submit. The caller learns of completion through onDone once state.done turns
 * true, and the sheet cannot be dismissed while a submit is running.
 */
package pro.lornefen.app.feature.employee.cashflow

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import pro.lornefen.app.R
import pro.lornefen.app.core.theme.fmAccent
import pro.lornefen.app.core.theme.fmBackground
import pro.lornefen.app.core.theme.fmRed
import pro.lornefen.app.core.theme.fmTextSecondary
import pro.lornefen.app.core.util.shortDate
import pro.lornefen.app.feature.cashflow.attachments.AttachmentsSection
import pro.lornefen.app.feature.cashflow.attachments.AttachmentsViewModel
import pro.lornefen.app.feature.cashflow.attachments.formatFileSize
import pro.lornefen.app.feature.cashflow.attachments.rememberAttachmentPicker
import pro.lornefen.app.feature.cashflow.components.CategoryPicker
import pro.lornefen.app.feature.cashflow.components.ProjectPicker
import pro.lornefen.app.feature.cashflow.components.accountOptionLabel
import pro.lornefen.app.feature.employee.ErrorState
import pro.lornefen.app.feature.employee.LoadingState
import pro.lornefen.app.navigation.LocalAppContainer

/**
 * Нижний лист создания/редактирования проводки. При редактировании блок «Дополнительно»
 * по умолчанию развёрнут, а секция вложений работает с файлами существующей проводки.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateTransactionSheet(
    viewModel: CreateTransactionViewModel,
    canViewBalances: Boolean,
    onDismiss: () -> Unit,
    onDone: (warning: String?) -> Unit,
) {
    // Collected with lifecycle awareness, so each new state recomposes the whole sheet and
    // emissions pause while the owner is stopped.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Skipping the partial state opens the sheet at full height, so the long scrolling form is not
    // cut off at half screen.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Сбрасываем разовые ошибки при открытии листа и сообщаем о завершении ровно один раз.
    val notified = remember { mutableStateOf(false) }
    // The Unit key makes this effect run once each time the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.clearTransientErrors() }
    // The effect restarts whenever done changes; the notified flag stops a second true from
    // calling onDone again.
    LaunchedEffect(state.done) {
        if (state.done && !notified.value) {
            notified.value = true
            // The warning is passed as it stands, null included.
            onDone(state.uploadWarning)
        }
    }

    // While isSubmitting is true, swipes and outside taps are ignored, so the sheet stays open
    // until the save finishes.
    ModalBottomSheet(
        onDismissRequest = { if (!state.isSubmitting) onDismiss() },
        sheetState = sheetState,
        containerColor = fmBackground,
    ) {
        // imePadding lifts the content above the soft keyboard, and verticalScroll lets the lower
        // fields be reached when the keyboard takes space.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = if (state.isEditing) "Редактирование" else "Новая проводка",
                style = MaterialTheme.typography.titleLarge,
            )

            // Loading is checked before the error, so an old refsError stays hidden while a reload
            // runs; FormBody is composed only when references are loaded and there is no error.
            when {
                state.isLoadingRefs -> LoadingState()
                // The branch condition already proved refsError is non-null; the retry calls
                // loadReferences again.
                state.refsError != null -> ErrorState(state.refsError!!, { viewModel.loadReferences() })
                else -> FormBody(state, viewModel, canViewBalances)
            }
        }
    }
}

/**
 * Controls are laid out in a fixed order. A transfer swaps the category picker for a destination
 * account, adds a received amount when currencies differ, and hides attachments and the Additional
 * block.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FormBody(state: CreateTransactionUiState, viewModel: CreateTransactionViewModel, canViewBalances: Boolean) {
    // Сумма — крупно по центру; для перевода в валюте счёта-источника.
    OutlinedTextField(
        value = state.amountInput,
        onValueChange = viewModel::setAmount,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = MaterialTheme.typography.headlineMedium.copy(textAlign = TextAlign.Center),
        placeholder = { Text("0") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        supportingText = {
            Text(if (state.entryKind == EntryKind.TRANSFER) "${state.currencyCode} · валюта счёта-источника" else state.currencyCode)
        },
    )

    // Вид проводки.
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        // The shape takes index and count so only the outer ends are rounded; with three kinds,
        // index 0 rounds the left edge and index 2 the right.
        state.availableKinds.forEachIndexed { idx, kind ->
            SegmentedButton(
                selected = state.entryKind == kind,
                onClick = { viewModel.setEntryKind(kind) },
                shape = SegmentedButtonDefaults.itemShape(index = idx, count = state.availableKinds.size),
                label = { Text(kind.label) },
            )
        }
    }

    // Счёт.
    val accountOptions = state.accounts.map { it.id to accountOptionLabel(it, canViewBalances) }
    // allowNone is false, so the menu offers only real accounts and onSelect always receives an id
    // taken from options.
    ReferenceDropdown(
        label = if (state.entryKind == EntryKind.TRANSFER) "Со счёта" else "Счёт",
        options = accountOptions,
        selectedId = state.selectedAccountId,
        allowNone = false,
        onSelect = { viewModel.selectAccount(it!!) },
    )

    // Only in transfer mode does the form need a second account and, for different currencies, a
    // second amount.
    if (state.entryKind == EntryKind.TRANSFER) {
        // Счёт-получатель (исключаем источник).
        val toOptions = state.accounts.filter { it.id != state.selectedAccountId }
            .map { it.id to accountOptionLabel(it, canViewBalances) }
        ReferenceDropdown(
            label = "На счёт",
            options = toOptions,
            selectedId = state.selectedToAccountId,
            allowNone = false,
            onSelect = { viewModel.selectToAccount(it!!) },
        )
        // The credited amount is typed separately only for cross-currency transfers; its label
        // falls back to an empty currency code when no destination is selected.
        if (state.isCrossCurrency) {
            OutlinedTextField(
                value = state.toAmountInput,
                onValueChange = viewModel::setToAmount,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                label = {
                    val toCurrency = state.selectedToAccount?.currencyCode ?: ""
                    Text("Зачислится, $toCurrency")
                },
            )
            // The rate is shown only when the view model can derive one. stripTrailingZeros plus
            // toPlainString turns 92.500 into 92.5 and keeps 1E+2 readable as 100.
            state.derivedRate?.let { rate ->
                Text(
                    "Курс ≈ ${rate.stripTrailingZeros().toPlainString()}",
                    style = MaterialTheme.typography.bodySmall,
                    color = fmTextSecondary,
                )
            }
        }
    } else {
        // Transfers have no category, so the picker appears only for the other kinds.
        CategoryPicker(selection = state.categorySelection, menu = state.categoryMenu, onSelect = viewModel::selectCategory)
    }

    // Дата через DatePicker.
    DateField(date = state.date, onPick = viewModel::setDate)

    // Комментарий.
    OutlinedTextField(
        value = state.comment,
        onValueChange = viewModel::setComment,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Комментарий") },
    )

    // Attachments and the Additional block are not offered for transfers.
    if (state.entryKind != EntryKind.TRANSFER) {
        // A new entry has no server id yet, so chosen files are held in state.stagedFiles. During
        // submit the button text switches while uploadingFiles is set.
        if (state.existing == null) {
            StagedFilesRow(state, viewModel)
        } else {
            // Для существующей проводки вложения ведёт отдельная ViewModel с ключом по id проводки.
            val container = LocalAppContainer.current
            // The key includes the entry id, so each edited entry gets its own
            // AttachmentsViewModel in the current store instead of reusing one built for another
            // entry.
            val attViewModel: AttachmentsViewModel = viewModel(
                key = "att-edit-${state.existing.id}",
                factory = AttachmentsViewModel.factory(container, state.existing.id),
            )
            // editable is true, so files of the existing entry can be changed from this sheet.
            AttachmentsSection(
                viewModel = attViewModel,
                editable = true,
                imageLoader = container.imageLoader,
            )
        }
        AdditionalSection(state, viewModel)
    }

    // The submit error sits directly above the button, so it is seen next to the action that
    // failed.
    state.submitError?.let { Text(it, color = fmRed, style = MaterialTheme.typography.bodyMedium) }

    // Including done keeps the button disabled after a successful save until the caller closes the
    // sheet, which blocks a second submit.
    Button(
        onClick = viewModel::submit,
        enabled = state.canSubmit && !state.isSubmitting && !state.done,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        colors = ButtonDefaults.buttonColors(containerColor = fmAccent),
    ) {
        // The spinner and text replace the label for the whole submit; the upload text is chosen
        // while uploadingFiles is true.
        if (state.isSubmitting) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text(if (state.uploadingFiles) "Загрузка файлов…" else "Сохранение…")
        } else {
            // Editing always reads Save; new entries name the kind being saved.
            Text(
                if (state.isEditing) "Сохранить"
                else if (state.entryKind == EntryKind.TRANSFER) "Сохранить перевод" else "Сохранить проводку",
            )
        }
    }
}

/**
 * The field is read-only. A transparent overlay opens a date dialog, and dates are converted
 * through UTC both ways.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DateField(date: LocalDate, onPick: (LocalDate) -> Unit) {
    var show by remember { mutableStateOf(false) }
    // The Box lets the clickable overlay match the text field's size exactly, because a read-only
    // OutlinedTextField would otherwise take the tap itself.
    Box(modifier = Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = shortDate(date),
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            label = { Text("Дата") },
        )
        // Прозрачный слой поверх поля ловит тап и открывает DatePicker.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clickable(onClickLabel = "Выбрать дату") { show = true },
        )
    }
    // The picker state is created only while the dialog is shown, so each opening starts from the
    // current date rather than a stale choice.
    if (show) {
        // The Material date picker works with UTC-midnight milliseconds. Converting through
        // ZoneOffset.UTC here and in the confirm handler keeps the same calendar day, where a
        // local zone with a negative offset would shift it back by one.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        DatePickerDialog(
            onDismissRequest = { show = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { millis ->
                        onPick(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate())
                    }
                    show = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { show = false }) { Text("Отмена") } },
        ) {
            DatePicker(state = pickerState)
        }
    }
}

/**
 * Files are chosen for an entry that does not exist yet; each pick is passed whole to addFile and
 * listed with its size and a remove button.
 */
@Composable
private fun StagedFilesRow(state: CreateTransactionUiState, viewModel: CreateTransactionViewModel) {
    // The picker hands over name, size, MIME type and raw bytes, and all four go to the view model
    // unchanged.
    val pick = rememberAttachmentPicker { name, size, mime, bytes -> viewModel.addFile(name, size, mime, bytes) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(onClick = pick) { Text("Прикрепить файл") }
        state.stagedFiles.forEachIndexed { index, file ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // weight(1f) lets the name take the remaining width and ellipsize, so the size and
                // remove button always stay visible.
                Text(file.name, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(formatFileSize(file.size), style = MaterialTheme.typography.bodySmall, color = fmTextSecondary, modifier = Modifier.padding(horizontal = 8.dp))
                // Removal is by list position; the index comes from the same stagedFiles list
                // being drawn, so it matches the tapped row.
                IconButton(onClick = { viewModel.removeFile(index) }) {
                    Icon(painterResource(R.drawable.ic_close), contentDescription = "Убрать файл")
                }
            }
        }
        // fileError is shown under the list, next to the picker that produced it.
        state.fileError?.let { Text(it, color = fmRed, style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * The block is collapsible. rememberSaveable keeps its open state across configuration changes,
 * starting open when editing and closed when creating.
 */
@Composable
private fun AdditionalSection(state: CreateTransactionUiState, viewModel: CreateTransactionViewModel) {
    // Для EDIT блок по умолчанию развёрнут; для создания — свёрнут.
    var expanded by rememberSaveable { mutableStateOf(state.isEditing) }
    Column {
        // The whole header row toggles the block, not just the chevron.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Дополнительно", style = MaterialTheme.typography.titleSmall)
            // The right-pointing chevron turns 90 degrees to point down when open; its description
            // names the action a tap will take.
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = if (expanded) "Свернуть" else "Развернуть",
                tint = fmTextSecondary,
                modifier = Modifier.rotate(if (expanded) 90f else 0f),
            )
        }
        if (expanded) {
            Column(modifier = Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Counterparties appear only with view permission. allowNone lets the user clear
                // the choice, so selectCounterparty can receive null.
                if (state.canViewCounterparties) {
                    ReferenceDropdown(
                        label = "Контрагент",
                        options = state.counterparties.map { it.id to it.name },
                        selectedId = state.counterpartyId,
                        allowNone = true,
                        onSelect = viewModel::selectCounterparty,
                    )
                }
                // The project picker is shown whenever the block is open, whatever the
                // counterparty permission.
                ProjectPicker(selection = state.projectSelection, menu = state.projectMenu, onSelect = viewModel::selectProject)
            }
        }
    }
}

/** Выпадающий список справочника (счёт/контрагент) на ExposedDropdownMenuBox. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReferenceDropdown(
    label: String,
    options: List<Pair<String, String>>,
    selectedId: String?,
    allowNone: Boolean,
    onSelect: (String?) -> Unit,
) {
    // The open state is local to each dropdown, so two dropdowns on the form open and close
    // independently.
    var expanded by remember { mutableStateOf(false) }
    // A null or unknown selectedId matches no option, so the field shows the same placeholder the
    // None item uses.
    val selectedName = options.firstOrNull { it.first == selectedId }?.second ?: "— не выбрано —"
    // Tapping the anchor flips expanded through onExpandedChange; the text field is read-only, so
    // typing never filters the list.
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        OutlinedTextField(
            value = selectedName,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled = true),
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The None item comes first and sends null; it exists only when allowNone is true.
            if (allowNone) {
                DropdownMenuItem(
                    text = { Text("— не выбрано —") },
                    onClick = { onSelect(null); expanded = false },
                )
            }
            // Each item sends its id and closes the menu in the same click, so no second tap is
            // needed to dismiss it.
            options.forEach { (id, name) ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = { onSelect(id); expanded = false },
                )
            }
        }
    }
}
