package pro.lornefen.app.data.service

import pro.lornefen.app.data.model.cashflow.StagedFile

/**
 * Загрузка вложений к проведённой транзакции.
 */
interface AttachmentUploading {
    /**
     * Загружает все [files] к транзакции [transactionId]. Возвращает идентификаторы вложений.
     */
    suspend fun uploadAll(transactionId: String, files: List<StagedFile>): List<String>
}
