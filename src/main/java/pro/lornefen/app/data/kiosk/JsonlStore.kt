package pro.lornefen.app.data.kiosk

import java.io.File
import java.io.IOException

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Простая JSONL-«база» на атомарных файлах. Один объект на строку.
 *
 * Контракт: как добавление в конец (append), так и
 * любая перезапись (rewrite/удаление/обновление) идут через ОДИН внутренний
 * монитор `lock`. Это гарантирует:
 *  - строки в файле не «рвутся» при конкурирующем append;
 *  - голова/размер/список читаются из ОДНОГО и того же снапшота файла
 *    (нельзя прочитать head под одним замком, а size — под другим);
 *
 * Файл никогда не пишется на месте: перезапись идёт через temp-файл + renameTo.
 * Битые строки молча пропускаются (частичная запись при краше → потеря этой
 * одной строки, но не всего файла).
 */
class JsonlStore<T>(
    private val file: File,
    private val serializer: KSerializer<T>,
) {
    /**
     * ignoreUnknownKeys lets lines with extra fields still decode; encodeDefaults writes every
     * field into each line.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Единый монитор: защищает append, readAll и read-modify-write в mutate. */
    private val lock = Any()

    fun append(item: T) = synchronized(lock) {
        file.parentFile?.mkdirs()
        // Append writes straight to the file, not through a temp file; a crash mid-write leaves a
        // partial line that reads skip.
        file.appendText(json.encodeToString(serializer, item) + "\n")
    }

    /** Снапшот всех строк. Под тем же монитором — не конкурирует с append/mutate. */
    fun readAll(): List<T> = synchronized(lock) { readAllLocked() }

    /**
     * Атомарная трансформация списка. ВЕСЬ цикл read-modify-write выполняется под
     * одним монитором [lock]. Поэтому конкурирующий append не сможет
     * вклиниться между read и write и потеряться.
     */
    fun mutate(transform: (List<T>) -> List<T>) = synchronized(lock) {
        // If transform throws, nothing is written and the file stays as it was.
        rewriteLocked(transform(readAllLocked()))
    }

    private fun readAllLocked(): List<T> {
        // A missing file reads as an empty store, not an error.
        if (!file.exists()) return emptyList()
        return file.readLines()
            .filter { it.isNotBlank() }
            .mapNotNull { line -> runCatching { json.decodeFromString(serializer, line) }.getOrNull() }
    }

    private fun rewriteLocked(items: List<T>) {
        file.parentFile?.mkdirs()
        // The temp file sits next to the target, so renameTo stays within one directory.
        val tmp = File(file.parentFile, file.name + ".tmp")
        try {
            tmp.writeText(items.joinToString(separator = "") { json.encodeToString(serializer, it) + "\n" })
            // renameTo может вернуть false, не бросая исключения; без этой проверки
            // неудачная замена прошла бы незамеченной.
            if (!tmp.renameTo(file)) {
                throw IOException(
                    "Не удалось атомарно заменить ${file.absolutePath}: renameTo вернул false " +
                        "(файл не тронут, прежнее содержимое сохранено)"
                )
            }
        } catch (e: Exception) {
            // Removes the temp file; the target is untouched and the exception still reaches the
            // caller.
            tmp.delete()
            throw e
        }
    }
}
