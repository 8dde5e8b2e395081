package pro.lornefen.app.core.kiosk

import java.util.UUID

/** Идентификатор и имя устройства поверх [DeviceIdentityStore]. */
class DeviceIdentity(
    private val store: DeviceIdentityStore,
    private val defaultName: () -> String,
) {
    /**
     * UUID устройства. Генерим и сохраняем, если в store его ещё нет. [Synchronized] защищает
     * от гонки: два потока при пустом store иначе сгенерировали бы два разных UUID.
     */
    @Synchronized
    fun deviceId(): String = store.id?.takeIf { it.isNotBlank() }
        ?: UUID.randomUUID().toString().also { store.id = it }

    /** Имя устройства; если не задано — имя по умолчанию. */
    fun deviceName(): String = store.name?.takeIf { it.isNotBlank() } ?: defaultName()

    /** Сохранить имя устройства; пробелы по краям убираем. */
    fun setDeviceName(name: String) {
        // A name of only spaces is stored blank, so deviceName() falls back to the default.
        store.name = name.trim()
    }
}
