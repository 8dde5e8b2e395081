package pro.lornefen.app.feature.cashflow.attachments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pro.lornefen.app.core.attachments.AttachmentPolicy
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.model.cashflow.AttachmentDto
import pro.lornefen.app.data.model.cashflow.StagedFile
import pro.lornefen.app.data.service.AttachmentService
import pro.lornefen.app.data.service.AttachmentUploading
import pro.lornefen.app.feature.employee.employeeErrorMessage

/**
 * Loads, opens, deletes and adds the attachments of one transaction.
 * State changes go through [MutableStateFlow.update].
 */
class AttachmentsViewModel(
    private val transactionId: String,
    private val service: AttachmentService,
    private val uploader: AttachmentUploading,
) : ViewModel() {

    private val _state = MutableStateFlow(AttachmentsUiState())
    val state: StateFlow<AttachmentsUiState> = _state.asStateFlow()

    fun load() {
        _state.update { it.copy(isLoading = true, loadError = null) }
        viewModelScope.launch {
            try {
                val res = service.listAttachments(transactionId)
                _state.update {
                    it.copy(
                        items = res.attachments,
                        storageConfigured = res.storageConfigured,
                        isLoading = false,
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing viewModelScope ends the job silently
                // instead of being shown as a load error.
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(isLoading = false, loadError = employeeErrorMessage(e)) }
            }
        }
    }

    /** Download an attachment and expose it as [AttachmentsUiState.opened].
     *  Claims the busy slot first so a fast double-tap can't start a second
     *  download while one is running. */
    fun open(att: AttachmentDto) {
        if (_state.value.busyId != null) return
        _state.update { it.copy(busyId = att.id, message = null) }
        viewModelScope.launch {
            try {
                val file = service.downloadAttachment(
                    transactionId = transactionId,
                    attachmentId = att.id,
                    fileName = att.fileName,
                    mode = "inline",
                )
                // Releasing busyId and exposing the file in one update means the UI never sees the
                // file while still busy.
                _state.update { it.copy(busyId = null, opened = OpenedFile(file, att.mimeType)) }
            } catch (e: CancellationException) {
                // Rethrown for the same reason as in load(). The generic handler below would
                // otherwise turn a scope cancellation into a user message.
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(busyId = null, message = employeeErrorMessage(e)) }
            }
        }
    }

    /**
     * The UI calls this after acting on opened, so the file opens once.
     */
    fun consumeOpened() = _state.update { it.copy(opened = null) }
    fun consumeMessage() = _state.update { it.copy(message = null) }

    /** Show a one-shot informational message. */
    fun showMessage(text: String) = _state.update { it.copy(message = text) }

    fun requestDelete(attachmentId: String) = _state.update { it.copy(confirmDeleteId = attachmentId) }

    fun cancelDelete() = _state.update { it.copy(confirmDeleteId = null) }

    /** Delete after confirmation in the dialog. Claims the busy slot like
     *  [open] does so a fast double-tap can't delete twice. */
    fun confirmDelete() {
        val id = _state.value.confirmDeleteId ?: return
        // While another job holds the busy slot, confirmDeleteId stays set and the confirmation
        // remains pending.
        if (_state.value.busyId != null) return
        // Clearing confirmDeleteId in the same update that claims the slot dismisses the dialog
        // atomically.
        _state.update { it.copy(busyId = id, message = null, confirmDeleteId = null) }
        viewModelScope.launch {
            try {
                service.deleteAttachment(transactionId, id)
                // Filters inside update on the latest state, so changes made while the request ran
                // are kept. No reload is needed.
                _state.update { cur -> cur.copy(items = cur.items.filter { it.id != id }, busyId = null) }
            } catch (e: CancellationException) {
                // Cancellation passes through, and only real failures release the slot with a
                // message.
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(busyId = null, message = employeeErrorMessage(e)) }
            }
        }
    }

    /**
     * Check a picked file against [AttachmentPolicy], then upload it with [uploader].
     * A policy rejection sets a one-shot message; otherwise the file is uploaded and the list reloaded.
     */
    fun addFile(name: String, size: Long, mimeType: String, bytes: ByteArray) {
        // A double-tap on Add must not run two concurrent upload+reload jobs.
        if (_state.value.isUploading) return
        // The current item count is passed so the policy can judge the limit against attachments
        // already loaded.
        val rejection = AttachmentPolicy.rejection(name, size, mimeType, _state.value.items.size)
        if (rejection != null) {
            _state.update { it.copy(message = rejection) }
            return
        }
        _state.update { it.copy(isUploading = true, message = null) }
        viewModelScope.launch {
            // An upload failure must not leave isUploading stuck at true; the file is reported as failed instead.
            val failed = runCatching {
                uploader.uploadAll(transactionId, listOf(StagedFile(name, size, mimeType, bytes)))
            }.getOrElse { e ->
                if (e is CancellationException) throw e
                // If uploadAll throws, the single staged file is reported as failed, so the
                // message below names it.
                listOf(name)
            }
            _state.update {
                it.copy(
                    isUploading = false,
                    message = if (failed.isEmpty()) null else "Не все файлы загрузились: " + failed.joinToString(", "),
                )
            }
            // Reloads whether or not the upload failed, so the list shows whatever the server now
            // holds.
            load()
        }
    }

    companion object {
        fun factory(container: AppContainer, transactionId: String): ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    AttachmentsViewModel(
                        transactionId,
                        container.attachmentService(),
                        container.attachmentUploader(),
                    )
                }
            }
    }
}
