package pro.lornefen.app.data.model.cashflow

/** Подпись типа счёта. */
fun accountTypeLabel(type: String?): String = when (type) {
    "bank" -> "Банк"
    "cash" -> "Наличные"
    "personal" -> "Личный"
    else -> ""
}
