// Seed data of the stub API server (stubs/): the shape of stubs/seed.json, read once when the server starts.
package pro.lornefen.stubs

import java.io.File
import java.time.LocalDate
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import pro.lornefen.app.data.model.auth.Organization
import pro.lornefen.app.data.model.cashflow.CategoryGroupDto
import pro.lornefen.app.data.model.cashflow.Counterparty
import pro.lornefen.app.data.model.cashflow.DirectionsTreeResponse
import pro.lornefen.app.data.model.cashflow.FinancialAccount
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.data.model.employee.EmployeeRole
import pro.lornefen.app.data.model.employee.PayrollAdjustment
import pro.lornefen.app.data.model.employee.PayrollPayment
import pro.lornefen.app.data.model.employee.PlannedShiftItem
import pro.lornefen.app.data.model.employee.Shift
import pro.lornefen.app.serialization.lorneFenJson

@Serializable
class Seed(
    val organizations: List<Organization>,
    val users: List<SeedUser>,
    val books: Map<String, Book>,
    val version: SeedVersion,
)

@Serializable
class SeedUser(val id: String, val email: String, val name: String, val password: String, val memberships: List<SeedMember>)

@Serializable
class SeedMember(
    val id: String,
    val organizationId: String,
    val displayName: String,
    val jobTitle: String? = null,
    val permissions: List<String> = emptyList(),
    val isKiosk: Boolean = false,
    val isOwner: Boolean = false,
    val employee: SeedEmployee? = null,
)

@Serializable
class SeedEmployee(
    val phone: String? = null,
    @Contextual val hireDate: LocalDate? = null,
    val status: String = "active",
    val roles: List<EmployeeRole>,
    val shifts: List<Shift> = emptyList(),
    val plan: List<PlannedShiftItem> = emptyList(),
    val payments: List<PayrollPayment> = emptyList(),
    val adjustments: List<PayrollAdjustment> = emptyList(),
)

/** An organisation's cashflow: accounts, references and transactions (with flat ids only). */
@Serializable
class Book(
    val accounts: List<FinancialAccount>,
    val groups: List<SeedGroup> = emptyList(),
    val categoryGroups: List<CategoryGroupDto> = emptyList(),
    val counterparties: List<Counterparty> = emptyList(),
    val directions: DirectionsTreeResponse = DirectionsTreeResponse(),
    val transactions: List<Transaction> = emptyList(),
)

@Serializable
class SeedGroup(val id: String, val name: String, val accountIds: List<String>)

@Serializable
class SeedVersion(val versionCode: Int, val versionName: String, val releaseNotes: String = "", val minSupportedVersionCode: Int = 0)

/** Reads stubs/seed.json; "D-3" / "D+1" become dates relative to today. */
fun loadSeed(file: File = File("stubs/seed.json")): Seed {
    val today = LocalDate.now()
    val text = file.readText().replace(Regex("\"D([+-]\\d+)\"")) { "\"${today.plusDays(it.groupValues[1].toLong())}\"" }
    return lorneFenJson.decodeFromString(text)
}
