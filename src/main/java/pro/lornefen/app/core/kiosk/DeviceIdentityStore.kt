package pro.lornefen.app.core.kiosk

/**
 * Хранилище identity устройства: id — сохранённый UUID, name — имя устройства.
 */
interface DeviceIdentityStore {
    /**
     * Null or blank means no id yet; DeviceIdentity then generates and writes one.
     */
    var id: String?
    var name: String?
}
