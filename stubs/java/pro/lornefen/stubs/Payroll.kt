// Part of the stub API server (stubs/), standing in for the backend's /api/payroll and /api/kiosk: the employee
// cabinet computed from the seeded shifts, plans, payments and adjustments, the signed QR pass, and the kiosk
// scans that open and close attendance (a closed one becomes a shift), plus the kiosk's event batches.
package pro.lornefen.stubs

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import pro.lornefen.app.data.model.employee.EmployeeDashboard
import pro.lornefen.app.data.model.employee.EmployeeProfile
import pro.lornefen.app.data.model.employee.EmployeeStats
import pro.lornefen.app.data.model.employee.MySchedule
import pro.lornefen.app.data.model.employee.Period
import pro.lornefen.app.data.model.employee.QrPayload
import pro.lornefen.app.data.model.employee.Shift
import pro.lornefen.app.data.model.employee.ShiftDay
import pro.lornefen.app.data.model.employee.ShiftSummary
import pro.lornefen.app.data.model.employee.ShiftsResponse
import pro.lornefen.app.data.model.kiosk.KioskEventsAccepted
import pro.lornefen.app.data.model.kiosk.KioskEventsRequest
import pro.lornefen.app.data.model.kiosk.ScanRequest
import pro.lornefen.app.data.model.kiosk.ScanResult

class Payroll(private val users: List<SeedUser>, private val newId: () -> String) {
    private val facts = users.flatMap { it.memberships }
        .associate { m -> m.id to m.employee?.shifts.orEmpty().toMutableList() }
    private val secret = SecretKeySpec(Instant.now().toString().toByteArray(), "HmacSHA256")
    private val openAttendance = HashMap<String, Pair<String, Instant>>()
    private val scans = HashMap<String, ScanResult>()
    private val seenEvents = HashSet<String>()

    private fun employee(m: SeedMember) = m.employee ?: throw ApiFailure(404, "Сотрудник не найден", "EMPLOYEE_NOT_FOUND")
    private fun role(e: SeedEmployee) = e.roles.firstOrNull { it.isPrimary } ?: e.roles.first()
    private fun hourly(e: SeedEmployee) = role(e).paymentType == "hourly"
    private fun shiftsIn(m: SeedMember, month: YearMonth) =
        facts.getValue(m.id).filter { YearMonth.from(it.date) == month }.sortedByDescending { it.date }

    /** Shift-paid roles count shifts by their value (a half shift is 0.5), hourly ones count records. */
    private fun count(e: SeedEmployee, shifts: List<Shift>) =
        if (hourly(e)) shifts.size.toDouble() else shifts.sumOf { it.value }.toDouble()
    private fun hours(e: SeedEmployee, shifts: List<Shift>) = if (hourly(e)) shifts.sumOf { it.value }.toDouble() else null

    fun profile(u: SeedUser, m: SeedMember) = employee(m).let { e ->
        EmployeeProfile(m.displayName, u.email, null, m.jobTitle, e.phone, e.hireDate, e.status, e.roles)
    }

    fun dashboard(m: SeedMember, month: YearMonth): EmployeeDashboard {
        val e = employee(m)
        val shifts = shiftsIn(m, month)
        val adjustments = e.adjustments.filter { YearMonth.from(it.date) == month }
        val payments = e.payments.filter { YearMonth.from(it.date) == month }
        val accrued = role(e).rate * shifts.sumOf { it.value }
        val paid = payments.sumOf { it.amount }
        val stats = EmployeeStats(count(e, shifts), hours(e, shifts), accrued, accrued + adjustments.sumOf { it.amount } - paid, paid)
        return EmployeeDashboard(role(e), Period(month.atDay(1), month.atEndOfMonth()), stats, shifts, adjustments, payments)
    }

    fun shifts(m: SeedMember, month: YearMonth): ShiftsResponse {
        val e = employee(m)
        val shifts = shiftsIn(m, month)
        val calendar = shifts.groupBy { it.date.toString() }
            .mapValues { (_, day) -> ShiftDay(day.sumOf { it.value }, day.first().type) }
        val workdays = (1..month.lengthOfMonth()).count { month.atDay(it).dayOfWeek < DayOfWeek.SATURDAY }
        val summary = ShiftSummary(count(e, shifts), hours(e, shifts), calendar.size.toDouble(), workdays)
        return ShiftsResponse(role(e), role(e).paymentType, month.toString(), calendar, summary)
    }

    fun schedule(m: SeedMember, start: LocalDate, days: Int, zone: ZoneId): MySchedule {
        val end = start.plusDays(days.toLong()).toString()
        val plan = employee(m).plan.filter { it.date >= start.toString() && it.date < end }
        return MySchedule(LocalDate.now(zone).toString(), plan.sortedWith(compareBy({ it.date }, { it.startMinutes })))
    }

    private fun sign(data: String) =
        Base64.getEncoder().encodeToString(Mac.getInstance("HmacSHA256").apply { init(secret) }.doFinal(data.toByteArray()))

    /** Base64 of {"data": <inner JSON as a string>, "sig": ...}, the inner JSON as core/kiosk/KioskPayload parses it. */
    fun qr(u: SeedUser, m: SeedMember): QrPayload {
        employee(m)
        val now = Instant.now().epochSecond
        val data = buildJsonObject { put("profileId", u.id); put("orgMembershipId", m.id); put("timestamp", now) }.toString()
        val outer = buildJsonObject { put("data", data); put("sig", sign(data)) }.toString()
        return QrPayload(Base64.getEncoder().encodeToString(outer.toByteArray()), now + QR_TTL_SECONDS)
    }

    /** Opens attendance, or closes the open one; a repeated clientEventId gets its first answer again. */
    fun scan(kiosk: SeedMember, r: ScanRequest, zone: ZoneId): ScanResult {
        if (!kiosk.isKiosk) throw ApiFailure(403, "Сканировать может только киоск", "FORBIDDEN")
        scans[r.clientEventId]?.let { return it }
        val outer = runCatching { Json.parseToJsonElement(String(Base64.getMimeDecoder().decode(r.payload))).jsonObject }
            .getOrElse { throw ApiFailure(400, "Invalid QR payload", "QR_INVALID") }
        val data = outer["data"]?.jsonPrimitive?.content
        if (data == null || outer["sig"]?.jsonPrimitive?.content != sign(data)) {
            throw ApiFailure(400, "Invalid signature", "QR_INVALID_SIGNATURE")
        }
        val inner = Json.parseToJsonElement(data).jsonObject
        val profileId = inner.getValue("profileId").jsonPrimitive.content
        val memberId = inner.getValue("orgMembershipId").jsonPrimitive.content
        val member = users.firstOrNull { it.id == profileId }?.memberships
            ?.firstOrNull { it.id == memberId && it.organizationId == kiosk.organizationId && it.employee != null }
            ?: throw ApiFailure(404, "Сотрудник не найден", "EMPLOYEE_NOT_FOUND")
        val at = r.scannedAt?.let(Instant::parse) ?: Instant.now()
        if (Duration.between(at, Instant.now()) > Duration.ofDays(7)) {
            throw ApiFailure(400, "Отметка старше недели", "QR_OUTSIDE_OFFLINE_WINDOW")
        }
        if (Math.abs(at.epochSecond - inner.getValue("timestamp").jsonPrimitive.long) > QR_TTL_SECONDS) {
            throw ApiFailure(400, "QR code expired", "QR_EXPIRED")
        }
        val e = employee(member)
        val time = DateTimeFormatter.ofPattern("HH:mm").withZone(zone).format(at)
        val open = openAttendance.remove(member.id)
        val result = if (open == null) {
            val id = "att-${newId()}"
            openAttendance[member.id] = id to at
            ScanResult("clock_in", id, member.displayName, role(e).name, time)
        } else {
            val minutes = Duration.between(open.second, at).toMinutes()
            if (minutes < 0) {
                openAttendance[member.id] = open
                throw ApiFailure(400, "Конец смены раньше начала", "NEGATIVE_DURATION")
            }
            val value = if (hourly(e)) BigDecimal(minutes).divide(BigDecimal(60), 2, RoundingMode.HALF_UP) else BigDecimal.ONE
            facts.getValue(member.id) += Shift(LocalDate.ofInstant(open.second, zone), value, "qr")
            ScanResult("clock_out", open.first, member.displayName, role(e).name, time, minutes.toInt())
        }
        scans[r.clientEventId] = result
        return result
    }

    /** Counts the batch's events not seen before (a resent batch is accepted once). */
    fun events(r: KioskEventsRequest) =
        KioskEventsAccepted(r.events.count { seenEvents.add(it.eventId) }, Instant.now().toString())

    private companion object {
        const val QR_TTL_SECONDS = 120L
    }
}
