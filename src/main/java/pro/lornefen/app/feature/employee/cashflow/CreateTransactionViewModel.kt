/*
 * Drives the screen that creates or edits a cashflow entry. CreateTransactionViewModel keeps one
 * CreateTransactionUiState in a StateFlow and seeds it through initialState from an optional
 * existing Transaction. loadReferences then loads accounts, categories, counterparties and the
 * projects tree, and re-resolves the edited entry's category and project against them. Setter
 * methods change single fields, while submit takes a snapshot of the state and sends it as an
 * update, a transfer or a new income or expense. Edits go through buildTransactionPatch, which
 * compares against the original (using seedCategorySelection for the original category) and sends
 * only the changed fields.
 */
package pro.lornefen.app.feature.employee.cashflow

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pro.lornefen.app.core.attachments.AttachmentPolicy
import pro.lornefen.app.core.util.orgToday
import pro.lornefen.app.core.util.parseDateFlexible
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.model.cashflow.CategoryGroupDto
import pro.lornefen.app.data.model.cashflow.CreateTransactionRequest
import pro.lornefen.app.data.model.cashflow.CreateTransferRequest
import pro.lornefen.app.data.model.cashflow.DirectionsTreeResponse
import pro.lornefen.app.data.model.cashflow.Field
import pro.lornefen.app.data.model.cashflow.StagedFile
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.data.model.cashflow.TransactionPatch
import pro.lornefen.app.data.model.cashflow.TransactionType
import pro.lornefen.app.data.service.AttachmentUploading
import pro.lornefen.app.data.service.CashflowService
import pro.lornefen.app.feature.cashflow.components.CategorySelection
import pro.lornefen.app.feature.cashflow.components.ProjectSelection
import pro.lornefen.app.feature.cashflow.components.resolveCategorySelection
import pro.lornefen.app.feature.cashflow.components.resolveProjectSelection
import pro.lornefen.app.feature.employee.employeeErrorMessage

/**
 * Turns typed amount text into a number by trimming it, removing space characters and changing a
 * comma to a decimal point, so "1 234,50" becomes 1234.50. Blank input gives null, and so does
 * anything BigDecimal cannot parse, such as "12.3.4".
 */
fun parseAmountInput(raw: String): BigDecimal? {
    val norm = raw.trim().replace(" ", "").replace(" ", "").replace(',', '.')
    if (norm.isEmpty()) return null
    return norm.toBigDecimalOrNull()
}

/**
 * Строит частичный патч для редактирования — только изменённые поля:
 *  - null / [Field.Keep] → не трогать
 *  - [Field.Clear] → сбросить (null)
 *  - [Field.Set]   → выставить значение
 *
 * Категория/подкатегория сравниваются относительно исходной [existing]:
 * не менялись → [Field.Keep]; менялись → подготовленные [patchFields]. Направление/проект/подпроект —
 * единый выбор с такой же логикой.
 */
internal fun buildTransactionPatch(
    s: CreateTransactionUiState,
    existing: Transaction,
): TransactionPatch {
    // null → сбросить, иначе → выставить значение.
    fun setOrClear(v: String?): Field<String> = if (v == null) Field.Clear else Field.Set(v)

    // Any entry kind other than INCOME maps to EXPENSE here.
    val newType = if (s.entryKind == EntryKind.INCOME) TransactionType.INCOME else TransactionType.EXPENSE
    val newAmount = s.amount
    val newDate = s.date.toString()
    // The stored date is normalized through parseDateFlexible to the same ISO form that
    // LocalDate.toString gives newDate, so an equal date written in another format is not sent. If
    // it cannot be parsed, the raw string is compared instead.
    val origDate = parseDateFlexible(existing.date)?.toString() ?: existing.date
    val origAccountId = existing.resolvedAccountId
    // counterpartyId есть не всегда; запасной путь — из раскрытого объекта [counterparty].
    val origCounterpartyId = existing.counterpartyId ?: existing.counterparty?.id
    val origComment = existing.comment?.trim()?.takeIf { it.isNotEmpty() }

    // Исходный выбор категории/подкатегории — из id и раскрытых полей
    // (с пометкой «в архиве», если в дереве не найдено).
    val origCategoryChoice = seedCategorySelection(s.categoryGroups, existing)

    // Шлём только реально изменённые поля.
    val newComment = s.comment.trim().takeIf { it.isNotEmpty() }
    // This relies on CategorySelection equality. The original choice is rebuilt the same way the
    // initial state was seeded, so an untouched selection compares equal and both category fields
    // stay Keep.
    val categoryChanged = s.categorySelection != origCategoryChoice
    val catFields = s.categorySelection.patchFields()
    val commentChanged = newComment != origComment

    // The original project choice is rebuilt from the stored ids against the current tree. If the
    // user left the selection as it was, it compares equal and direction, project and subproject
    // all stay Keep.
    val origProjectChoice = resolveProjectSelection(s.directionsTree, existing.directionId, existing.projectId, existing.subprojectId)
    val projectChanged = s.projectSelection != origProjectChoice
    val projFields = s.projectSelection.patchFields()

    // Кошелёк шлём только при реальной смене; исходный — resolvedAccountId.
    val newAccountId = s.selectedAccountId
        ?.takeIf { it != origAccountId && origAccountId != null }

    // Fields that are null or Keep are left untouched. For example, if only the comment changed
    // from "a" to blank, the patch carries comment = Clear and nothing else.
    return TransactionPatch(
        type = if (newType != existing.type) newType else null,
        date = if (newDate != origDate) newDate else null,
        // Сравниваем через compareTo, чтобы 500.00 и 500 считались равными.
        amount = newAmount?.takeIf { existing.amount.compareTo(it) != 0 },
        accountId = newAccountId,
        categoryId = if (categoryChanged) catFields.categoryId else Field.Keep,
        subcategoryId = if (categoryChanged) catFields.subcategoryId else Field.Keep,
        counterpartyId = if (!s.canViewCounterparties) {
            Field.Keep
        } else if (s.counterpartyId != origCounterpartyId) {
            setOrClear(s.counterpartyId)
        } else {
            Field.Keep
        },
        directionId = if (projectChanged) projFields.directionId else Field.Keep,
        projectId = if (projectChanged) projFields.projectId else Field.Keep,
        subprojectId = if (projectChanged) projFields.subprojectId else Field.Keep,
        comment = if (commentChanged) setOrClear(newComment) else Field.Keep,
    )
}

/**
 * Исходный выбор категории для редактируемой операции. Id ищутся в активном дереве [groups];
 * ненайденные категория/подкатегория показываются с пометкой «(в архиве)».
 */
fun seedCategorySelection(groups: List<CategoryGroupDto>, existing: Transaction): CategorySelection {
    // With no category id, from either the field or the expanded object, there is no selection at
    // all, even if a subcategory id exists.
    val eCatId = existing.categoryId ?: existing.category?.id
        ?: return CategorySelection.None
    val eSubId = existing.subcategoryId ?: existing.subcategory?.id

    // Ищем id в активном дереве.
    val seeded = resolveCategorySelection(groups, eCatId, eSubId)
    // This case covers resolution returning only the Category although a subcategory id was
    // requested. The result keeps the found category with its group and labels the subcategory as
    // archived.
    if (eSubId != null && seeded is CategorySelection.Category) {
        // Категория найдена, а подкатегория — нет: подкатегория в архиве.
        val subName = existing.subcategory?.name ?: eSubId
        return CategorySelection.Subcategory(
            id = eSubId,
            name = "$subName (в архиве)",
            categoryId = seeded.id,
            categoryName = seeded.name,
            groupName = seeded.groupName,
        )
    }
    if (seeded != CategorySelection.None) return seeded

    // В дереве ничего не найдено: строим выбор из раскрытых полей с пометкой «в архиве».
    val eCatName = existing.category?.name ?: eCatId
    if (eSubId != null) {
        val eSubName = existing.subcategory?.name ?: eSubId
        return CategorySelection.Subcategory(
            id = eSubId,
            name = "$eSubName (в архиве)",
            categoryId = eCatId,
            categoryName = eCatName,
            groupName = null,
        )
    }
    return CategorySelection.Category(id = eCatId, name = "$eCatName (в архиве)", groupName = null)
}

/**
 * Начальное состояние экрана: пустое для новой операции или заполненное из [transaction]
 * при редактировании.
 */
internal fun initialState(transaction: Transaction?, date: LocalDate, canViewCounterparties: Boolean = false): CreateTransactionUiState = when (transaction) {
    // A new entry starts from the defaults, with only the date and the counterparty permission
    // filled in.
    null -> CreateTransactionUiState(date = date, canViewCounterparties = canViewCounterparties)
    else -> {
        val type = transaction.type
        val entryKind = if (type == TransactionType.INCOME) EntryKind.INCOME else EntryKind.EXPENSE
        // stripTrailingZeros alone would turn 500.00 into 5E+2. toPlainString renders it as "500",
        // and 12.50 becomes "12.5".
        val amountStr = transaction.amount.stripTrailingZeros().toPlainString()
        CreateTransactionUiState(
            existing = transaction,
            entryKind = entryKind,
            amountInput = amountStr,
            date = parseDateFlexible(transaction.date) ?: date,
            comment = transaction.comment ?: "",
            selectedAccountId = transaction.resolvedAccountId,
            canViewCounterparties = canViewCounterparties,
            // Дерево категорий ещё не загружено — ищем по пустому списку.
            categorySelection = seedCategorySelection(emptyList(), transaction),
            // counterpartyId может отсутствовать — берём из раскрытого объекта.
            counterpartyId = transaction.counterpartyId ?: transaction.counterparty?.id,
        )
    }
}

class CreateTransactionViewModel(
    private val cashflow: CashflowService,
    private val uploader: AttachmentUploading,
    today: LocalDate = LocalDate.now(ZoneOffset.UTC),
    private val canViewCounterparties: Boolean = false,
    existing: Transaction? = null,
) : ViewModel() {

    /**
     * The state is seeded before init runs, so loadReferences already sees the prefilled values
     * for an edit.
     */
    private val _state = MutableStateFlow(initialState(existing, today, canViewCounterparties))
    val state: StateFlow<CreateTransactionUiState> = _state.asStateFlow()

    init {
        loadReferences()
    }

    /**
     * Fetch accounts, category groups, counterparties and the projects tree in parallel.
     * Counterparties are skipped (empty list) when the role can't view them.
     */
    fun loadReferences() {
        // Clearing refsError lets the method be called again as a retry after a failed load.
        _state.update { it.copy(isLoadingRefs = true, refsError = null) }
        viewModelScope.launch {
            try {
                // Inside coroutineScope, a failure fetching accounts or category groups cancels
                // the other requests and rethrows to the catch below. The previously loaded lists
                // stay in state.
                coroutineScope {
                    val accountsD = async { cashflow.fetchAccounts() }
                    val groupsD = async { cashflow.fetchCategoryGroups(true) }
                    // Counterparties and the directions tree are optional. If they fail they
                    // become an empty list or an empty DirectionsTreeResponse, while a
                    // cancellation is rethrown so the scope can stop.
                    val counterpartiesD = async {
                        if (!canViewCounterparties) emptyList()
                        else runCatching { cashflow.fetchCounterparties() }.getOrElse { e ->
                            if (e is CancellationException) throw e
                            emptyList()
                        }
                    }
                    val treeD = async {
                        runCatching { cashflow.fetchDirectionsTree() }
                            .getOrElse { e ->
                                if (e is CancellationException) throw e
                                DirectionsTreeResponse()
                            }
                    }
                    // All four results are awaited before a single state update, so the screen
                    // receives them together.
                    val accounts = accountsD.await()
                    val groups = groupsD.await()
                    val counterparties = counterpartiesD.await()
                    val tree = treeD.await()

                    val defaultAccount =
                        accounts.firstOrNull { it.type == "cash" } ?: accounts.firstOrNull()
                    _state.update { s ->
                        s.copy(
                            isLoadingRefs = false,
                            accounts = accounts,
                            categoryGroups = groups,
                            counterparties = counterparties,
                            directionsTree = tree,
                            // For a fresh entry pick the default account; an already
                            // selected account is kept.
                            selectedAccountId = s.selectedAccountId
                                ?: if (s.existing == null) defaultAccount?.id else null,
                            categorySelection = if (s.existing != null &&
                                s.categorySelection == seedCategorySelection(emptyList(), s.existing)
                            ) seedCategorySelection(groups, s.existing) else s.categorySelection,
                            projectSelection = if (s.existing != null && s.projectSelection == ProjectSelection.None) {
                                resolveProjectSelection(
                                    tree = tree,
                                    directionId = s.existing.directionId,
                                    projectId = s.existing.projectId,
                                    subprojectId = s.existing.subprojectId,
                                )
                            } else {
                                s.projectSelection
                            },
                        )
                    }
                }
            } catch (e: Exception) {
                // Any failure ends the loading state and shows a message, and the lists already in
                // state are kept.
                _state.update { it.copy(isLoadingRefs = false, refsError = employeeErrorMessage(e)) }
            }
        }
    }

    fun setEntryKind(kind: EntryKind) {
        // A kind outside availableKinds is ignored and the state does not change.
        if (kind !in _state.value.availableKinds) return
        _state.update {
            it.copy(
                entryKind = kind,
                // Reset the category when the kind changes.
                categorySelection = CategorySelection.None,
                submitError = null,
            )
        }
    }

    /**
     * Only the raw text is stored; nothing here parses or validates it.
     */
    fun setAmount(raw: String) {
        _state.update { it.copy(amountInput = raw) }
    }

    fun setToAmount(raw: String) {
        _state.update { it.copy(toAmountInput = raw) }
    }

    fun setDate(date: LocalDate) {
        _state.update { it.copy(date = date) }
    }

    fun setComment(text: String) {
        _state.update { it.copy(comment = text) }
    }

    fun selectAccount(id: String) {
        _state.update {
            it.copy(
                selectedAccountId = id,
                // Keep source/target distinct.
                selectedToAccountId = it.selectedToAccountId.takeIf { to -> to != null && to != id },
            )
        }
    }

    fun selectToAccount(id: String) {
        // There is no check against the source account here; only selectAccount clears a clash.
        _state.update { it.copy(selectedToAccountId = id) }
    }

    fun selectCategory(selection: CategorySelection) {
        _state.update { it.copy(categorySelection = selection) }
    }

    fun selectCounterparty(id: String?) {
        _state.update { it.copy(counterpartyId = id) }
    }

    fun selectProject(selection: ProjectSelection) {
        _state.update { it.copy(projectSelection = selection) }
    }

    fun addFile(name: String, size: Long, mimeType: String, bytes: ByteArray) {
        // The policy receives the current file count as well as the name, size and type. A
        // rejected file leaves the list unchanged and only sets fileError.
        _state.update { s ->
            val reason = AttachmentPolicy.rejection(
                fileName = name,
                size = size,
                mimeType = mimeType,
                currentCount = s.stagedFiles.size,
            )
            if (reason != null) {
                s.copy(fileError = reason)
            } else {
                s.copy(stagedFiles = s.stagedFiles + StagedFile(name, size, mimeType, bytes))
            }
        }
    }

    fun removeFile(index: Int) {
        _state.update { s ->
            s.copy(stagedFiles = s.stagedFiles.filterIndexed { i, _ -> i != index }, fileError = null)
        }
    }

    fun clearTransientErrors() {
        // refsError and uploadWarning are left as they are.
        _state.update { it.copy(submitError = null, fileError = null) }
    }

    /**
     * Submit the entry: updates an existing transaction, creates a transfer, or
     * creates an income/expense and then uploads any staged files.
     */
    fun submit() {
        // This snapshot is used for the whole submission, so edits made after the tap do not reach
        // the request.
        val s = _state.value
        // This guard blocks a double tap while a request is in flight and any resubmission after
        // success.
        if (!s.canSubmit || s.isSubmitting || s.done) return
        _state.update {
            it.copy(
                isSubmitting = true,
                submitError = null,
            )
        }
        viewModelScope.launch {
            try {
                val existing = s.existing
                if (existing != null) {
                    submitUpdate(s, existing)
                } else if (s.entryKind == EntryKind.TRANSFER) {
                    submitTransfer(s)
                } else {
                    submitTransaction(s)
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(isSubmitting = false, uploadingFiles = false, submitError = employeeErrorMessage(e))
                }
            }
        }
    }

    private suspend fun submitTransaction(s: CreateTransactionUiState) {
        val ids = s.projectSelection.createIds()
        val cat = s.categorySelection.createIds()
        // The !! assertions throw if the amount or account is null. The exception is caught in
        // submit and shown as submitError.
        val request = CreateTransactionRequest(
            type = if (s.entryKind == EntryKind.INCOME) TransactionType.INCOME else TransactionType.EXPENSE,
            date = s.date.toString(),
            amount = s.amount!!,
            accountId = s.selectedAccountId!!,
            currencyCode = s.currencyCode,
            categoryId = cat.categoryId,
            subcategoryId = cat.subcategoryId,
            counterpartyId = if (s.canViewCounterparties) s.counterpartyId else null,
            projectId = ids.projectId,
            directionId = ids.directionId,
            subprojectId = ids.subprojectId,
            comment = s.comment.trim().takeIf { it.isNotEmpty() },
        )

        // The transaction is created first because its id is needed to attach the staged files.
        val created = cashflow.createTransaction(request)

        // Staged files are uploaded separately; a failed upload marks every staged file as not uploaded.
        var warning: String? = null
        if (s.stagedFiles.isNotEmpty()) {
            _state.update { it.copy(uploadingFiles = true) }
            // uploadAll returns the names that failed. If the whole call throws, every staged file
            // is treated as failed.
            val failed = runCatching { uploader.uploadAll(created.id, s.stagedFiles) }
                .getOrElse { e ->
                    if (e is CancellationException) throw e
                    s.stagedFiles.map { it.name }
                }
            if (failed.isNotEmpty()) {
                // For example, two failing files "a.pdf" and "b.jpg" give "...: a.pdf, b.jpg". The
                // transaction still counts as done.
                warning = "Не все файлы загрузились: ${failed.joinToString(", ")}"
            }
        }

        // Staged files are dropped after creation whether or not they uploaded.
        _state.update {
            it.copy(
                isSubmitting = false,
                uploadingFiles = false,
                uploadWarning = warning,
                done = true,
                stagedFiles = emptyList(),
            )
        }
    }

    private suspend fun submitTransfer(s: CreateTransactionUiState) {
        cashflow.createTransfer(
            CreateTransferRequest(
                date = s.date.toString(),
                fromAccountId = s.selectedAccountId!!,
                fromAmount = s.amount!!,
                toAccountId = s.selectedToAccountId!!,
                toAmount = (if (s.isCrossCurrency) s.toAmount else s.amount)!!,
                rateSource = if (s.isCrossCurrency) "manual" else null,
                description = s.comment.trim().takeIf { it.isNotEmpty() },
            ),
        )
        // Transfers send no attachments, and the staged files stay in state.
        _state.update { it.copy(isSubmitting = false, done = true) }
    }

    private suspend fun submitUpdate(
        s: CreateTransactionUiState,
        existing: Transaction,
    ) {
        val patch = buildTransactionPatch(s, existing)
        // Nothing changed: skip the request and keep the existing transaction.
        val updated = if (patch.isEmpty) existing else cashflow.updateTransaction(existing.id, patch)

        // updated holds the server's result, or the unchanged original when the request was
        // skipped.
        _state.update { it.copy(isSubmitting = false, done = true, updated = updated) }
    }

    companion object {
        fun factory(
            container: AppContainer,
            canViewCounterparties: Boolean,
            existing: Transaction? = null,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // Today's date comes from the organization's timezone instead of the constructor's
                // UTC default.
                CreateTransactionViewModel(
                    container.cashflowService(),
                    container.attachmentUploader(),
                    orgToday(container.prefs.organizationTimezone),
                    canViewCounterparties,
                    existing,
                )
            }
        }
    }
}
