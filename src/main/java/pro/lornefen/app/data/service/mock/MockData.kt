package pro.lornefen.app.data.service.mock

import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.util.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import pro.lornefen.app.data.model.approval.Approval
import pro.lornefen.app.data.model.approval.ApprovalPayment
import pro.lornefen.app.data.model.approval.ApprovalStatus
import pro.lornefen.app.data.model.auth.AuthSession
import pro.lornefen.app.data.model.auth.OrgMembership
import pro.lornefen.app.data.model.auth.Profile
import pro.lornefen.app.data.model.cashflow.AccountGroupDto
import pro.lornefen.app.data.model.cashflow.AccountGroupsResponse
import pro.lornefen.app.data.model.cashflow.AccountWithSeries
import pro.lornefen.app.data.model.cashflow.AttachmentDto
import pro.lornefen.app.data.model.cashflow.CategoryGroupDto
import pro.lornefen.app.data.model.cashflow.Counterparty
import pro.lornefen.app.data.model.cashflow.DirectionNode
import pro.lornefen.app.data.model.cashflow.DirectionsTreeResponse
import pro.lornefen.app.data.model.cashflow.FinancialAccount
import pro.lornefen.app.data.model.cashflow.ProjectNode
import pro.lornefen.app.data.model.cashflow.SeriesPoint
import pro.lornefen.app.data.model.cashflow.SubprojectNode
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.data.model.cashflow.TransactionType
import pro.lornefen.app.data.model.cashflow.TransferAccountRef
import pro.lornefen.app.data.model.cashflow.TransferInfo
import pro.lornefen.app.data.model.cashflow.flattenCategories
import pro.lornefen.app.data.model.employee.EmployeeDashboard
import pro.lornefen.app.data.model.employee.EmployeeProfile
import pro.lornefen.app.data.model.employee.EmployeeRole
import pro.lornefen.app.data.model.employee.EmployeeStats
import pro.lornefen.app.data.model.employee.MySchedule
import pro.lornefen.app.data.model.employee.PayrollAdjustment
import pro.lornefen.app.data.model.employee.PayrollPayment
import pro.lornefen.app.data.model.employee.Period
import pro.lornefen.app.data.model.employee.PlannedShiftItem
import pro.lornefen.app.data.model.employee.QrPayload
import pro.lornefen.app.data.model.employee.Shift
import pro.lornefen.app.data.model.employee.ShiftDay
import pro.lornefen.app.data.model.employee.ShiftSummary
import pro.lornefen.app.data.model.employee.ShiftsResponse
import pro.lornefen.app.data.model.reference.Category
import pro.lornefen.app.data.model.reference.CategoryType
import pro.lornefen.app.data.model.reference.Project
import pro.lornefen.app.data.model.reference.Subcategory
import pro.lornefen.app.data.model.update.AndroidVersionInfo

/**
 * Demo data for the mock services and the previews. Ids refer to each other (transactions to
 * accounts, categories, counterparties and projects); dates are relative to the day it loads.
 */
object MockData {
    private val today: LocalDate = LocalDate.now()
    private val month: YearMonth = YearMonth.from(today)
    private val now: Instant = Instant.now()

    private val user = Profile(id = "user-1", name = "Анна Смирнова", email = "anna@lornefen.test")

    val authSession = AuthSession(
        accessToken = "mock-access-token",
        refreshToken = "mock-refresh-token",
        expiresAt = now.plus(Duration.ofDays(30)),
        user = user,
        memberships = listOf(
            OrgMembership("mem-1", "org-1", "Кофейня на Садовой", "sadovaya", "Europe/Moscow", "RUB", user.name, "Бармен"),
            OrgMembership("mem-2", "org-2", "Бар «Порт»", "port", "Europe/Moscow", "RUB", user.name, "Управляющая"),
        ),
    )

    // --- cashflow ---

    val cashflowAccounts = listOf(
        FinancialAccount("acc-cash", "Касса", "cash", "RUB", BigDecimal("10000"), currentBalance = BigDecimal("48500")),
        FinancialAccount("acc-bank", "Расчётный счёт", "bank", "RUB", BigDecimal("500000"), currentBalance = BigDecimal("1254300")),
        FinancialAccount("acc-card", "Карта управляющей", "personal", "RUB", currentBalance = BigDecimal("-3200")),
        FinancialAccount("acc-usd", "Валютный счёт", "bank", "USD", currentBalance = BigDecimal("3200")),
    )

    private fun withSeries(id: String, vararg balances: Long): AccountWithSeries {
        val account = cashflowAccounts.first { it.id == id }
        val series = balances.mapIndexed { i, b -> SeriesPoint(today.minusDays((balances.size - 1 - i).toLong()).toString(), BigDecimal(b)) }
        return AccountWithSeries(account.id, account.name, account.type, account.currencyCode, account.currentBalance, series = series)
    }

    val cashflowAccountGroups = AccountGroupsResponse(
        groups = listOf(
            AccountGroupDto("grp-main", "Основные", listOf(
                withSeries("acc-cash", 31000, 42000, 39500, 48500),
                withSeries("acc-bank", 1190000, 1231000, 1262300, 1254300),
            )),
        ),
        ungroupedAccounts = listOf(withSeries("acc-card", 0, -3200), withSeries("acc-usd", 3200, 3200)),
    )

    val cashflowCategoryGroups = listOf(
        CategoryGroupDto("cg-income", "Доходы", "income", listOf(
            Category("cat-sales", "Выручка", CategoryType.INCOME, isActive = true, groupId = "cg-income", subcategories = listOf(
                Subcategory("sub-hall", "cat-sales", "Зал", isActive = true),
                Subcategory("sub-delivery", "cat-sales", "Доставка", isActive = true),
            )),
        )),
        CategoryGroupDto("cg-expense", "Расходы", "expense", listOf(
            Category("cat-food", "Продукты", CategoryType.EXPENSE, isActive = true, groupId = "cg-expense"),
            Category("cat-rent", "Аренда", CategoryType.EXPENSE, isActive = true, groupId = "cg-expense"),
            Category("cat-salary", "Зарплата", CategoryType.EXPENSE, isActive = true, groupId = "cg-expense", subcategories = listOf(
                Subcategory("sub-advance", "cat-salary", "Аванс", isActive = true),
                Subcategory("sub-final", "cat-salary", "Расчёт", isActive = false),
            )),
            Category("cat-ads", "Реклама (архив)", CategoryType.EXPENSE, isActive = false, groupId = "cg-expense"),
        )),
    )

    val cashflowCounterparties = listOf(
        Counterparty("cp-milk", "ООО «Молочный двор»", "7701234567", "supplier"),
        Counterparty("cp-landlord", "ИП Кузнецов", "502345678901", "supplier"),
        Counterparty("cp-delivery", "Сервис доставки", type = "customer"),
    )

    private val projects = listOf(Project("prj-sad", "SAD", "Кофейня на Садовой", "dir-food"), Project("prj-cat", "CAT", "Кейтеринг"))

    val cashflowDirectionsTree = DirectionsTreeResponse(
        directions = listOf(
            DirectionNode("dir-food", "Общепит", true, listOf(
                ProjectNode("prj-sad", "Кофейня на Садовой", "SAD", true, listOf(
                    SubprojectNode("sp-kitchen", "Кухня", true),
                    SubprojectNode("sp-bar", "Бар", true),
                )),
            )),
        ),
        unassignedProjects = listOf(ProjectNode("prj-cat", "Кейтеринг", "CAT", true)),
    )

    private fun tx(
        id: String, daysAgo: Long, type: TransactionType, amount: String, accountId: String,
        categoryId: String?, subcategoryId: String? = null, counterpartyId: String? = null,
        comment: String? = null, subprojectId: String? = null, attachmentCount: Int? = null,
    ): Transaction {
        val account = cashflowAccounts.first { it.id == accountId }
        val category = flattenCategories(cashflowCategoryGroups).firstOrNull { it.id == categoryId }
        return Transaction(
            id = id, type = type, date = today.minusDays(daysAgo).toString(), amount = BigDecimal(amount),
            currencyCode = account.currencyCode, account = account, category = category,
            subcategory = category?.subcategories?.firstOrNull { it.id == subcategoryId },
            counterparty = cashflowCounterparties.firstOrNull { it.id == counterpartyId },
            comment = comment, attachmentCount = attachmentCount,
            directionId = "dir-food", projectId = "prj-sad", subprojectId = subprojectId,
            accountId = accountId, categoryId = categoryId, subcategoryId = subcategoryId, counterpartyId = counterpartyId,
        )
    }

    private val transferLeg = cashflowAccounts.let { acc ->
        val from = acc.first { it.id == "acc-bank" }
        val to = acc.first { it.id == "acc-cash" }
        tx("tx-8", 3, TransactionType.EXPENSE, "20000", from.id, null, comment = "Размен в кассу").copy(
            transferId = "tr-1",
            transfer = TransferInfo(
                "tr-1", BigDecimal("20000"), BigDecimal("20000"), from.currencyCode, to.currencyCode,
                TransferAccountRef(from.id, from.name, from.currencyCode), TransferAccountRef(to.id, to.name, to.currencyCode),
            ),
        )
    }

    val cashflowTransactions = listOf(
        tx("tx-1", 0, TransactionType.INCOME, "18450", "acc-cash", "cat-sales", "sub-hall", comment = "Выручка за смену"),
        tx("tx-2", 0, TransactionType.EXPENSE, "6240.50", "acc-cash", "cat-food", counterpartyId = "cp-milk", comment = "Молоко и сливки", subprojectId = "sp-bar", attachmentCount = 2),
        tx("tx-3", 1, TransactionType.INCOME, "9800", "acc-bank", "cat-sales", "sub-delivery", counterpartyId = "cp-delivery"),
        tx("tx-4", 1, TransactionType.EXPENSE, "3200", "acc-card", "cat-food", comment = "Кофе в зёрнах", subprojectId = "sp-bar"),
        tx("tx-5", 2, TransactionType.EXPENSE, "85000", "acc-bank", "cat-rent", counterpartyId = "cp-landlord", comment = "Аренда помещения"),
        tx("tx-6", 2, TransactionType.EXPENSE, "25000", "acc-cash", "cat-salary", "sub-advance", comment = "Аванс бариста"),
        tx("tx-7", 4, TransactionType.INCOME, "3200", "acc-usd", "cat-sales", comment = "Кейтеринг, предоплата"),
        transferLeg,
    )

    val cashflowAttachments: Map<String, List<AttachmentDto>> = mapOf(
        "tx-2" to listOf(
            AttachmentDto("att-1", "check.jpg", 184_320, "image/jpeg", "image", "Анна Смирнова", now.toString(),
                "/api/attachments/transactions/tx-2/att-1/raw?mode=inline"),
            AttachmentDto("att-2", "nakladnaya.pdf", 92_160, "application/pdf", "other", "Анна Смирнова", now.toString()),
        ),
    )

    // --- approvals ---

    private fun approval(id: String, description: String, status: ApprovalStatus, amount: String, paid: Boolean, daysAgo: Long): Approval {
        val at = now.minus(Duration.ofDays(daysAgo))
        val category = flattenCategories(cashflowCategoryGroups).first { it.id == "cat-food" }
        return Approval(
            id = id, projectId = "prj-sad", project = projects[0], categoryId = category.id, category = category,
            directionId = "dir-food", description = description, status = status, plannedDate = today.plusDays(3),
            createdById = user.id, createdBy = user,
            payments = listOf(ApprovalPayment("$id-pay", id, BigDecimal(amount), "RUB", "acc-bank", paid, at.takeIf { paid }, null, false, at, at)),
            createdAt = at, updatedAt = at,
        )
    }

    val approvals = listOf(
        approval("apr-1", "Новая кофемолка", ApprovalStatus.PENDING, "64000", false, 1),
        approval("apr-2", "Закупка посуды", ApprovalStatus.PENDING, "12500", false, 2),
        approval("apr-3", "Ремонт холодильника", ApprovalStatus.APPROVED, "18000", false, 5),
        approval("apr-4", "Сиропы на месяц", ApprovalStatus.COMPLETED, "7400", true, 9),
    )

    // --- employee (the current month) ---

    private val role = EmployeeRole("Бармен", "shift", BigDecimal("2500"), isPrimary = true)

    val employeeProfile = EmployeeProfile(
        name = user.name, email = user.email, jobTitle = "Бармен", phone = "+7 900 123-45-67",
        hireDate = LocalDate.of(2023, 3, 15), status = "active",
        roles = listOf(role, EmployeeRole("Официант", "hourly", BigDecimal("300"))),
    )

    /** Work days: every day but each third one; the month's days up to today are worked. */
    private fun isWorkDay(d: LocalDate) = d.dayOfMonth % 3 != 0
    private val workedDays = (1..today.dayOfMonth).map { month.atDay(it) }.filter(::isWorkDay)

    val employeeShifts = ShiftsResponse(
        role = role, block = "shift", month = month.toString(),
        calendar = workedDays.associate { it.toString() to ShiftDay(BigDecimal.ONE, "shift") },
        summary = ShiftSummary(workedDays.size.toDouble(), workedDays.size * 12.0, workedDays.size.toDouble(), 20),
    )

    private val adjustments = listOf(PayrollAdjustment(month.atDay(1), "bonus", BigDecimal("1500"), "Премия за выручку"))
    private val payments = listOf(PayrollPayment(month.atDay(1), BigDecimal("5000")))
    private val accrued = role.rate * BigDecimal(workedDays.size) + adjustments.sumOf { it.amount }
    private val paid = payments.sumOf { it.amount }

    val employeeDashboard = EmployeeDashboard(
        role = role,
        period = Period(month.atDay(1), month.atEndOfMonth()),
        stats = EmployeeStats(workedDays.size.toDouble(), workedDays.size * 12.0, accrued, accrued - paid, paid),
        recentShifts = workedDays.takeLast(5).reversed().map { Shift(it, BigDecimal.ONE, "shift") },
        adjustments = adjustments,
        recentPayments = payments,
    )

    /** Planned shifts from the month's start through the next two weeks. */
    val mySchedule = MySchedule(
        businessToday = today.toString(),
        shifts = generateSequence(month.atDay(1)) { it.plusDays(1) }.takeWhile { it <= today.plusDays(16) }
            .filter(::isWorkDay)
            .map { PlannedShiftItem(it.toString(), "role-1", "Бармен", "День", startMinutes = 540, endMinutes = 1260) }
            .toList(),
    )

    /** Pass in the form the kiosk reads: base64 of {"data": "{profileId, orgMembershipId, timestamp}"}. */
    val employeeQr = now.epochSecond.let { ts ->
        val inner = buildJsonObject {
            put("profileId", user.id)
            put("orgMembershipId", authSession.memberships[0].id)
            put("timestamp", ts)
        }
        val outer = buildJsonObject { put("data", inner.toString()) }
        QrPayload(Base64.getEncoder().encodeToString(outer.toString().toByteArray()), ts + 60)
    }

    val versionInfo = AndroidVersionInfo(
        versionCode = 7,
        versionName = "0.6.1",
        apkUrl = "https://app.example/downloads/lornefen-7.apk",
        sha256 = "0".repeat(64),
        releaseNotes = "Вложения к операциям, календарь смен.",
    )
}
