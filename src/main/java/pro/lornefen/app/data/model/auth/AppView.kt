package pro.lornefen.app.data.model.auth

enum class AppView(val label: String) {
    APPROVALS("Согласование"),
    EMPLOYEE("Сотрудник"),
    CASHFLOW("Финансы"),
    /**
     * Permissions never grant KIOSK; only the isKiosk flag yields it.
     */
    KIOSK("Киоск");
}
