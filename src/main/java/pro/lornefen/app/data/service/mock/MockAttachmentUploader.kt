/*
 * Stands in for uploading in demo mode: after waiting 200 ms it returns an empty list, whatever
 * files are passed.
 */
package pro.lornefen.app.data.service.mock

import kotlinx.coroutines.delay
import pro.lornefen.app.data.model.cashflow.StagedFile
import pro.lornefen.app.data.service.AttachmentUploading

class MockAttachmentUploader : AttachmentUploading {
    override suspend fun uploadAll(transactionId: String, files: List<StagedFile>): List<String> {
        delay(200)
        return emptyList()
    }
}
