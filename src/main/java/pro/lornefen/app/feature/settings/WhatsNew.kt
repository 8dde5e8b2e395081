/*
 * Holds fixed release notes keyed by version name and returns the note lines for a requested
 * version.
 */
package pro.lornefen.app.feature.settings

object WhatsNew {
    /**
     * Keys are matched as exact strings, so a version name with any suffix or a different format
     * gets no entries.
     */
    private val byVersion = mapOf(
        "0.6.1" to listOf(
            "Новый раздел «Финансы»: счета с трендом, лента с фильтрами, «Куда ушли деньги»",
            "Проводку можно отредактировать, удалить или сделать переводом прямо из ленты",
            "Вложения проводки: просмотр, добавление с камеры и из галереи, удаление",
            "«Проект» и «Статья» одним полем с иерархией",
            "Полсмены в календаре, валюта организации вместо рубля",
            "Форма помнит ввод, если её случайно смахнуть",
        ),
    )

    /** Записи примечания к этой версии; для неизвестной версии — пустой список. */
    fun forVersion(versionName: String): List<String> = byVersion[versionName].orEmpty()
}
