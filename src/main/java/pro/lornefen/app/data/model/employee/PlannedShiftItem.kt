package pro.lornefen.app.data.model.employee

import kotlinx.serialization.Serializable

@Serializable
data class PlannedShiftItem(
    val date: String,
    val employeeRoleId: String = "",
    val roleLabel: String? = null,
    val slotLabel: String? = null,
    val color: String? = null,
    /** Абсолютные минуты от полуночи ДНЯ НАЧАЛА смены (date): 570 для 09:30. */
    val startMinutes: Int = 0,
    /** Абсолютные минуты от полуночи ДНЯ НАЧАЛА; для смены-через-полночь
     * значение > 1440 означает время следующего дня. null — конец неизвестен. */
    val endMinutes: Int? = null,
    val overnight: Boolean = false,
) {
    /** Время на шкале одного дня: «09:00–18:00»; для смены-через-полночь хвост
     * помечается «+1д» («18:00–01:00 +1д», endMinutes=1500); без конца — «09:00–…». */
    val timeLabel: String
        get() {
            val s = hhmm(startMinutes)
            val e = endMinutes
            // An end of exactly 1440 stays on the same day and prints 24:00; only values above
            // 1440 are shifted back by a day.
            return if (e == null) "$s–…"
            else if (e > 1440)
                "$s–${hhmm(e - 1440)} +1д"
            else
                "$s–${hhmm(e)}"
        }

    /**
     * Does not wrap at 24 hours: 1500 would print 25:00.
     */
    private fun hhmm(total: Int): String {
        val h = total / 60
        val m = total % 60
        return "%02d:%02d".format(h, m)
    }
}
