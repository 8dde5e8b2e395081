package pro.lornefen.app.feature.employee.cashflow

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.ViewModelProvider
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
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.model.cashflow.CreateTransactionRequest
import pro.lornefen.app.data.model.cashflow.CreateTransferRequest
import pro.lornefen.app.data.model.cashflow.DirectionsTreeResponse
import pro.lornefen.app.data.model.cashflow.StagedFile
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.data.model.cashflow.TransactionType
import pro.lornefen.app.data.service.AttachmentUploading
import pro.lornefen.app.data.service.CashflowService
import pro.lornefen.app.feature.cashflow.components.CategorySelection
import pro.lornefen.app.feature.cashflow.components.ProjectSelection
import pro.lornefen.app.feature.cashflow.components.resolveProjectSelection
import pro.lornefen.app.feature.employee.employeeErrorMessage

class CreateTransactionViewModel(
    private val cashflow: CashflowService,
    private val uploader: AttachmentUploading,
    today: LocalDate = LocalDate.now(ZoneOffset.UTC),
    private val canViewCounterparties: Boolean = false,
    existing: Transaction? = null,
) : ViewModel() {

    /**
     * The initial state is built from `existing` before references arrive, and the references are
     * merged in later by loadReferences().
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
        // Clearing refsError lets a retry call this again after a failure.
        _state.update { it.copy(refsLoading = true, refsError = null) }
        viewModelScope.launch {
            try {
                coroutineScope {
                    val accountsD = async { cashflow.fetchAccounts() }
                    val groupsD = async { cashflow.fetchCategoryGroups(true) }
                    val counterpartiesD = async {
                        // A failed counterparty fetch yields an empty list instead of failing the
                        // whole load. Cancellation is rethrown so that leaving viewModelScope
                        // still stops the coroutine.
                        if (!canViewCounterparties) emptyList()
                        else runCatching { cashflow.fetchCounterparties() }.getOrElse { e ->
                            if (e is CancellationException) throw e
                            emptyList()
                        }
                    }
                    // A failed tree fetch yields an empty DirectionsTreeResponse, so an edited
                    // transaction's project resolves against an empty tree. Account or category
                    // failures still abort the load and reach the catch below.
                    val treeD = async {
                        runCatching { cashflow.fetchDirectionsTree() }
                            .getOrElse { e ->
                                if (e is CancellationException) throw e
                                DirectionsTreeResponse()
                            }
                    }
                    val accounts = accountsD.await()
                    val groups = groupsD.await()
                    val counterparties = counterpartiesD.await()
                    val tree = treeD.await()

                    // Prefers an account of type "cash", then the first one. This is null when
                    // there are no accounts.
                    val defaultAccount =
                        accounts.firstOrNull { it.type == "cash" } ?: accounts.firstOrNull()
                    // Merges into the latest state instead of overwriting it. The category is
                    // re-seeded from the loaded groups only if it still equals the seed built
                    // without groups, and the project is resolved only while it is still None. A
                    // choice the user made during loading is kept.
                    _state.update { s ->
                        s.copy(
                            refsLoading = false,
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
                _state.update { it.copy(refsLoading = false, refsError = employeeErrorMessage(e)) }
            }
        }
    }

    fun setEntryKind(kind: EntryKind) {
        // A kind missing from availableKinds is ignored, and the state stays unchanged.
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

    fun setAmount(raw: String) {
        _state.update { it.copy(amount = raw) }
    }

    fun setToAmount(raw: String) {
        _state.update { it.copy(toAmount = raw) }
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
        _state.update { s ->
            val reason = AttachmentPolicy.rejection(
                name = name,
                sizeBytes = size,
                mimeType = mimeType,
                currentCount = s.stagedFiles.size,
            )
            // A rejected file is not staged, and the reason is shown as fileError. The count
            // passed in lets the policy enforce a limit on the number of files.
            if (reason != null) {
                s.copy(fileError = reason)
            } else {
                s.copy(stagedFiles = s.stagedFiles + StagedFile(name, size, mimeType, bytes))
            }
        }
    }

    /**
     * An out-of-range index leaves the list unchanged but still clears fileError.
     */
    fun removeFile(index: Int) {
        _state.update { s ->
            s.copy(stagedFiles = s.stagedFiles.filterIndexed { i, _ -> i != index }, fileError = null)
        }
    }

    fun clearTransientErrors() {
        _state.update { it.copy(submitError = null, fileError = null) }
    }

    /**
     * Submit the entry: updates an existing transaction, creates a transfer, or
     * creates an income/expense and then uploads any staged files.
     */
    fun submit() {
        // The request is built from this snapshot, so edits made after submit() is called are not
        // sent.
        val s = _state.value
        // Prevents a double submit while a request is in flight, and any resubmit once the entry
        // is done.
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
                // Resets both progress flags, because an error can arrive during creation or
                // during upload.
                _state.update {
                    it.copy(isSubmitting = false, isUploading = false, submitError = employeeErrorMessage(e))
                }
            }
        }
    }

    /**
     * A null amount or account makes these assertions throw, and submit() reports that as
     * submitError.
     */
    private suspend fun submitTransaction(s: CreateTransactionUiState) {
        val ids = s.projectSelection.createIds()
        val cat = s.categorySelection.createIds()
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

        val created = cashflow.createTransaction(request)

        // Staged files are uploaded separately; a failed upload marks every staged file as not uploaded.
        var warning: String? = null
        if (s.stagedFiles.isNotEmpty()) {
            _state.update { it.copy(isUploading = true) }
            // Files are uploaded only after the transaction exists, because they need its id.
            // uploadAll yields the names that failed. If it throws, every staged name counts as
            // failed, but the transaction stays created and the screen still finishes.
            val failed = runCatching { uploader.uploadAll(created.id, s.stagedFiles) }
                .getOrElse { e ->
                    if (e is CancellationException) throw e
                    s.stagedFiles.map { it.name }
                }
            if (failed.isNotEmpty()) {
                warning = "Не все файлы загрузились: ${failed.joinToString(", ")}"
            }
        }

        // Staged files are dropped even when some uploads failed. Those files appear only by name
        // in uploadWarning.
        _state.update {
            it.copy(
                isSubmitting = false,
                isUploading = false,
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
                rateMode = if (s.isCrossCurrency) "manual" else null,
                comment = s.comment.trim().takeIf { it.isNotEmpty() },
            ),
        )
        _state.update { it.copy(isSubmitting = false, done = true) }
    }

    private suspend fun submitUpdate(
        s: CreateTransactionUiState,
        existing: Transaction,
    ) {
        val patch = buildTransactionPatch(s, existing)
        // Nothing changed: skip the request and keep the existing transaction.
        val updated = if (patch.isEmpty()) existing else cashflow.updateTransaction(existing.id, patch)

        _state.update { it.copy(isSubmitting = false, done = true, updated = updated) }
    }

    companion object {
        fun factory(
            container: AppContainer,
            canViewCounterparties: Boolean,
            existing: Transaction? = null,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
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
