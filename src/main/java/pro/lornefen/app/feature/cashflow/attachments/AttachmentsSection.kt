/*
 * Renders the attachments block of an entry card from a view model's state flow, which it loads
 * when first composed and drives through callbacks to open, pick, delete and dismiss messages.
 * State fields choose one body view in priority order: first-load spinner, load error with retry,
 * unconfigured storage, empty list, or one row per item. Opening is a one-shot handoff: the view
 * model sets an opened file, and an effect consumes it and passes it to an external app. Deletion
 * has two steps: a row requests it, then a dialog shown while confirmDeleteId is set confirms or
 * cancels it.
 */
package pro.lornefen.app.feature.cashflow.attachments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import pro.lornefen.app.R
import pro.lornefen.app.core.attachments.attachmentPreviewUrl
import pro.lornefen.app.core.attachments.openAttachment
import pro.lornefen.app.core.theme.fmRed
import pro.lornefen.app.core.theme.fmTextPrimary
import pro.lornefen.app.core.theme.fmTextSecondary
import pro.lornefen.app.core.util.parseDateFlexible
import pro.lornefen.app.core.util.shortDate
import pro.lornefen.app.data.model.cashflow.AttachmentDto
import pro.lornefen.app.data.remote.apiBaseUrl

/**
 * Секция «Вложения» карточки проводки:
 * список «иконка · имя файла · мета» + «Прикрепить».
 *
 * Сама загружает данные через [AttachmentsViewModel]. Нажать на строку → открыть файл во
 * внешнем приложении через [pro.lornefen.app.core.attachments.openAttachment].
 * Удалить строку/прикрепить — только в edit-mode и при [AttachmentsUiState.storageConfigured].
 */
@Composable
fun AttachmentsSection(
    viewModel: AttachmentsViewModel,
    editable: Boolean,
    imageLoader: ImageLoader,
    modifier: Modifier = Modifier,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // stops updating while the screen is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // A Unit key runs this once each time the section enters composition, so leaving and coming
    // back triggers another load.
    LaunchedEffect(Unit) { viewModel.load() }

    // Открыть всплывший файл во внешнем приложении — единоразово, после клика.
    val opened = state.opened
    // The effect restarts whenever opened changes. It is keyed on the value itself, so going back
    // to null after consumption is also a restart.
    LaunchedEffect(opened) {
        // The early return handles the restart caused by consumeOpened resetting the value to
        // null.
        val file = state.opened ?: return@LaunchedEffect
        // The request is consumed before launching, so it is handled once even when opening fails.
        viewModel.consumeOpened()
        val ok = context.openAttachment(file.file, file.mimeType)
        // openAttachment returning false means no app took the file. The text then appears in the
        // message row below the list.
        if (!ok) viewModel.showMessage("Нет приложения, чтобы открыть этот файл")
    }

    // The picker hands name, size, MIME type and bytes straight to addFile. The returned lambda
    // becomes the attach button's onClick.
    val pickAttachment = rememberAttachmentPicker { name, size, mime, bytes ->
        viewModel.addFile(name, size, mime, bytes)
    }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count is shown only when nonzero. For example, 3 items give "Вложения · 3", and
            // 0 items give the plain title.
            val count = state.items.size
            Text(
                if (count > 0) "Вложения · $count" else "Вложения",
                style = MaterialTheme.typography.titleSmall,
                color = fmTextPrimary,
            )
            // The attach button needs both edit mode and configured storage. It is disabled during
            // an upload, so a second upload cannot start, and it swaps its label for a spinner.
            if (editable && state.storageConfigured) {
                TextButton(onClick = pickAttachment, enabled = !state.isUploading) {
                    if (state.isUploading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text("Загрузка…")
                    } else {
                        Text("Прикрепить")
                    }
                }
            }
        }

        when {
            // Branches are checked in order. The spinner shows only while the list is empty, so
            // reloading with items already present keeps them visible. A load error outranks the
            // storage check, which outranks the empty-list text.
            state.isLoading && state.items.isEmpty() -> Box(
                Modifier.fillMaxWidth().padding(8.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            }

            state.loadError != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    state.loadError!!,
                    color = fmRed,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f),
                )
                // Retry simply calls load again; the error branch stays until loadError is
                // cleared.
                TextButton(onClick = viewModel::load, content = retryLabel)
            }

            // When storage is not configured, this text replaces the list, even if items were
            // returned.
            !state.storageConfigured -> Text(
                "Хранилище файлов не настроено",
                style = MaterialTheme.typography.bodySmall,
                color = fmTextSecondary,
            )

            state.items.isEmpty() -> Text(
                "Файлов нет",
                style = MaterialTheme.typography.bodySmall,
                color = fmTextSecondary,
            )

            else -> state.items.forEach { item ->
                AttachmentRow(
                    item = item,
                    busy = state.busyId == item.id,
                    editable = editable,
                    imageLoader = imageLoader,
                    onOpen = { viewModel.open(item) },
                    onDelete = { viewModel.requestDelete(item.id) },
                )
            }
        }

        // The message row is independent of the body branch and sits below it. Dismissing it calls
        // consumeMessage.
        state.message?.let { msg ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    msg,
                    color = fmRed,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = viewModel::consumeMessage, content = dismissLabel)
            }
        }
    }

    // Подтверждение удаления.
    val confirmId = state.confirmDeleteId
    if (confirmId != null) {
        // The name falls back to "файл" when the id is no longer among the items, for example
        // after the list changed under the open dialog.
        val name = state.items.firstOrNull { it.id == confirmId }?.fileName ?: "файл"
        AlertDialog(
            onDismissRequest = viewModel::cancelDelete,
            title = deleteDialogTitle,
            text = { Text("«$name» будет удалён из проводки.") },
            confirmButton = {
                TextButton(onClick = viewModel::confirmDelete, content = confirmDeleteLabel)
            },
            dismissButton = {
                TextButton(onClick = viewModel::cancelDelete, content = cancelLabel)
            },
        )
    }
}

/**
 * Slot lambdas are top-level vals, so each recomposition passes the same instances.
 */
private val retryLabel: @Composable RowScope.() -> Unit = { Text("Повторить") }

private val dismissLabel: @Composable RowScope.() -> Unit = { Text("Скрыть") }

private val deleteDialogTitle: @Composable () -> Unit = { Text("Удалить вложение?") }

private val confirmDeleteLabel: @Composable RowScope.() -> Unit = { Text("Удалить") }

private val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

private val removeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = "Удалить")
}

/**
 * Draws one attachment as a clickable row: a 48dp badge with an image thumbnail or paperclip icon,
 * the file name, a meta line joined with " · ", and a delete button in edit mode. While busy,
 * clicks and delete are disabled and a spinner overlays the badge.
 */
@Composable
private fun AttachmentRow(
    item: AttachmentDto,
    busy: Boolean,
    editable: Boolean,
    imageLoader: ImageLoader,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    val context = LocalContext.current
    // Clipping comes before clickable so the touch ripple follows the rounded corners. The row
    // ignores clicks while busy.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = !busy, onClick = onOpen)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Левый бейдж 48: миниатюра-картинка или иконка скрепки.
        Box(
            Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Keyed on item.previewUrl, the absolute URL is rebuilt only when the relative preview
            // path changes.
            val previewUrl = remember(item.previewUrl) {
                attachmentPreviewUrl(apiBaseUrl, item.previewUrl)
            }
            // A thumbnail needs both an image type and a non-null built URL. Anything else falls
            // back to the paperclip icon.
            if (item.isImage && previewUrl != null) {
                AsyncImage(
                    model = ImageRequest.Builder(context).data(previewUrl).build(),
                    imageLoader = imageLoader,
                    contentDescription = item.fileName,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(48.dp),
                )
            } else {
                Icon(
                    painter = painterResource(R.drawable.ic_paperclip),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = fmTextSecondary,
                )
            }
            // Box stacks its children, so this spinner draws on top of the thumbnail or icon.
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text the remaining width. Long names are then ellipsized instead of
        // pushing the delete button out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.fileName,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                color = fmTextPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // listOfNotNull drops parts that come back null. A blank uploader and an unparseable
            // date become null first. For example, with size and date present and a blank
            // uploader, the line reads "size · date"; with all three missing, it is empty.
            val meta = listOfNotNull(
                formatFileSize(item.fileSize),
                item.uploaderName.ifBlank { null },
                parseDateFlexible(item.createdAt)?.let { shortDate(it) },
            ).joinToString(" · ")
            Text(
                meta,
                style = MaterialTheme.typography.bodySmall,
                color = fmTextSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (editable) {
            // The storage check is not repeated here, because rows render only in the final
            // branch, which is reached only when storage is configured.
            IconButton(onClick = onDelete, enabled = !busy, content = removeIcon)
        }
    }
}
