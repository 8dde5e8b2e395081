// Stand-in for the LorneFen backend API (stubs/): the live API cannot be had on this machine, so this small
// server does its work on in-memory state loaded from stubs/seed.json. It serves only what the app calls:
// AuthApi with the token refresh, PermissionsApi, CashflowApi, AttachmentApi with the presigned upload URL,
// PayrollApi, KioskApi and VersionApi with the update APK. Start it as the README says; the app finds it
// through -Dlornefen.baseUrl (data/remote/NetworkFactory.kt).
package pro.lornefen.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.DateTimeException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import pro.lornefen.app.data.model.auth.AuthSession
import pro.lornefen.app.data.model.auth.OrgMembership
import pro.lornefen.app.data.model.auth.PermissionsResponse
import pro.lornefen.app.data.model.auth.Profile
import pro.lornefen.app.data.model.cashflow.AttachmentDto
import pro.lornefen.app.data.model.cashflow.AttachmentListResponse
import pro.lornefen.app.data.model.cashflow.DeletedResponse
import pro.lornefen.app.data.model.cashflow.DirectionsTreeResponse
import pro.lornefen.app.data.model.cashflow.FinalizeResponse
import pro.lornefen.app.data.model.cashflow.PresignRequest
import pro.lornefen.app.data.model.cashflow.PresignResponse
import pro.lornefen.app.data.model.cashflow.ProjectNode
import pro.lornefen.app.data.model.update.AndroidVersionInfo
import pro.lornefen.app.data.remote.LoginRequest
import pro.lornefen.app.data.remote.RefreshData
import pro.lornefen.app.data.remote.RefreshRequest
import pro.lornefen.app.serialization.lorneFenJson

/** An answer with the app's error body ({success: false, error, code}) and an HTTP status. */
class ApiFailure(val status: Int, message: String, val code: String) : Exception(message)

/** A non-JSON answer: raw file bytes. */
class Raw(val bytes: ByteArray, val type: String, val disposition: String? = null)

class Call(val exchange: HttpExchange, val params: List<String>) {
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val body: ByteArray by lazy { exchange.requestBody.readBytes() }
    inline fun <reified T> read(): T = lorneFenJson.decodeFromString(body.decodeToString())
    lateinit var user: SeedUser
    lateinit var member: SeedMember
}

private class Route(val method: String, path: String, val open: Boolean, val handle: (Call) -> Any) {
    val pattern = Regex(path.replace(Regex("\\{\\w+}"), "([^/]+)"))
}

private class Token(val userId: String, val expires: Instant)

private class Attachment(val id: String, val transactionId: String, val request: PresignRequest, val uploader: String) {
    val key = UUID.randomUUID().toString()
    val createdAt = Instant.now().toString()
    var bytes: ByteArray? = null
    var finalized = false
}

class StubServer private constructor(seed: Seed, port: Int, private val accessTtl: Duration) : Closeable {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl = "http://127.0.0.1:${http.address.port}/"

    private var lastId = 1000
    private val newId = { (++lastId).toString() }
    private val users = seed.users
    private val orgs = seed.organizations.associateBy { it.id }
    private val attachments = mutableListOf<Attachment>()
    private val books = seed.books.mapValues { (_, book) ->
        CashflowBook(book, newId) { id -> attachments.count { it.transactionId == id && it.finalized } }
    }
    private val payroll = Payroll(users, newId)
    private val accessTokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, String>()
    private val failedLogins = HashMap<String, MutableList<Instant>>()
    private val version = seed.version
    /**
     * Android installs an APK only if it has an AndroidManifest.xml and a signature, so this zip,
     * which holds just assets/release.txt, can be downloaded and checked against its SHA-256 but,
     * unlike a real build, not installed.
     */
    private val apk = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use {
            it.putNextEntry(ZipEntry("assets/release.txt"))
            it.write("LorneFen ${version.versionName} (${version.versionCode})\n${version.releaseNotes}\n".toByteArray())
        }
    }.toByteArray()

    private inline fun <reified T> data(value: T): JsonElement = lorneFenJson.encodeToJsonElement(value)
    private fun Call.book() = books[member.organizationId] ?: throw ApiFailure(404, "Нет данных организации", "NOT_FOUND")
    private fun Call.zone(): ZoneId = ZoneId.of(orgs[member.organizationId]?.timezone ?: "Europe/Moscow")
    private fun Call.require(permission: String) {
        if (permission !in member.permissions) throw ApiFailure(403, "Недостаточно прав", "FORBIDDEN")
    }

    private fun issue(user: SeedUser): Triple<String, String, Instant> {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        val expires = Instant.now().plus(accessTtl)
        accessTokens[access] = Token(user.id, expires)
        refreshTokens[refresh] = user.id
        return Triple(access, refresh, expires)
    }

    private fun membership(m: SeedMember) = orgs.getValue(m.organizationId).let { o ->
        OrgMembership(m.id, o.id, o.name, o.slug, o.timezone, o.currency, m.displayName, m.jobTitle)
    }

    /** The transaction an attachment path names ({resource}/{resourceId}); only transactions have attachments. */
    private fun transactionOf(c: Call): String {
        if (c.params[0] != "transactions" || !c.book().contains(c.params[1])) throw ApiFailure(404, "Операция не найдена", "NOT_FOUND")
        return c.params[1]
    }

    private fun attachment(c: Call): Attachment = transactionOf(c).let { tx ->
        attachments.firstOrNull { it.id == c.params[2] && it.transactionId == tx } ?: throw ApiFailure(404, "Вложение не найдено", "NOT_FOUND")
    }

    private val routes = listOf(
        Route("POST", "/api/auth/mobile/login", open = true) { c ->
            val req = c.read<LoginRequest>()
            val email = req.email.trim().lowercase()
            val failures = failedLogins.getOrPut(email) { mutableListOf() }
            failures.removeAll { it < Instant.now().minusSeconds(60) }
            if (failures.size >= 5) throw ApiFailure(429, "Слишком много попыток входа, попробуйте через минуту", "RATE_LIMITED")
            val user = users.firstOrNull { it.email == email && it.password == req.password }
                ?: throw ApiFailure(401, "Неверный email или пароль", "INVALID_CREDENTIALS").also { failures += Instant.now() }
            failures.clear()
            val (access, refresh, expires) = issue(user)
            data(AuthSession(access, refresh, expires, Profile(user.id, user.name, user.email), user.memberships.map(::membership)))
        },
        Route("POST", "/api/auth/mobile/refresh", open = true) { c ->
            val userId = refreshTokens.remove(c.read<RefreshRequest>().refreshToken)
                ?: throw ApiFailure(401, "Сессия истекла, войдите снова", "INVALID_REFRESH_TOKEN")
            val (access, refresh, expires) = issue(users.first { it.id == userId })
            data(RefreshData(access, refresh, expires))
        },
        Route("GET", "/api/auth/mobile/permissions", open = false) { c ->
            data(PermissionsResponse(c.member.permissions, c.member.isKiosk, c.member.isOwner))
        },

        Route("GET", "/api/cashflow/transactions", open = false) { c -> data(c.book().page(c.query)) },
        Route("POST", "/api/cashflow/transactions", open = false) { c ->
            c.require("cashflow:create")
            data(c.book().create(c.read()))
        },
        Route("PATCH", "/api/cashflow/transactions/{id}", open = false) { c ->
            c.require("cashflow:edit")
            data(c.book().patch(c.params[0], c.read<JsonObject>()))
        },
        Route("DELETE", "/api/cashflow/transactions/{id}", open = false) { c ->
            c.require("cashflow:delete")
            c.book().delete(c.params[0])
            attachments.removeAll { it.transactionId == c.params[0] }
            data(DeletedResponse(true))
        },
        Route("POST", "/api/cashflow/transactions/convert-to-transfer", open = false) { c ->
            c.require("cashflow:edit")
            data(c.book().convert(c.read()))
        },
        Route("POST", "/api/cashflow/transfers", open = false) { c ->
            c.require("cashflow:create")
            data(c.book().transfer(c.read()))
        },
        Route("GET", "/api/cashflow/accounts", open = false) { c -> data(c.book().accountsWithBalances()) },
        Route("GET", "/api/cashflow/account-groups", open = false) { c -> data(c.book().accountGroups()) },
        Route("GET", "/api/cashflow/counterparties", open = false) { c -> data(c.book().counterparties) },
        Route("GET", "/api/cashflow/categories", open = false) { c ->
            val groups = c.book().categoryGroups
            if (c.query["selectableOnly"] != "true") return@Route data(groups)
            data(groups.map { g ->
                g.copy(categories = g.categories.filter { it.isActive != false }
                    .map { cat -> cat.copy(subcategories = cat.subcategories?.filter { it.isActive != false }) })
            }.filter { it.categories.isNotEmpty() })
        },
        Route("GET", "/api/directions", open = false) { c ->
            val tree = c.book().directions
            if (c.query["activeOnly"] != "true") return@Route data(tree)
            val projects = { list: List<ProjectNode> ->
                list.filter { it.isActive != false }.map { p -> p.copy(subprojects = p.subprojects.filter { it.isActive != false }) }
            }
            data(DirectionsTreeResponse(
                tree.directions.filter { it.isActive != false }.map { it.copy(projects = projects(it.projects)) },
                projects(tree.unassignedProjects),
            ))
        },

        Route("GET", "/api/attachments/{resource}/{resourceId}", open = false) { c ->
            val tx = transactionOf(c)
            data(AttachmentListResponse(attachments.filter { it.transactionId == tx && it.finalized }.map { a ->
                val image = a.request.mimeType.startsWith("image/")
                AttachmentDto(
                    a.id, a.request.fileName, a.request.fileSize, a.request.mimeType,
                    if (image) "image" else if (a.request.mimeType == "application/pdf") "pdf" else "other",
                    a.uploader, a.createdAt,
                    if (image) "/api/attachments/transactions/${a.transactionId}/${a.id}/raw?mode=inline" else null,
                )
            }))
        },
        Route("POST", "/api/attachments/{resource}/{resourceId}", open = false) { c ->
            val tx = transactionOf(c)
            val request = c.read<PresignRequest>()
            val a = Attachment("att-${newId()}", tx, request, c.member.displayName).also { attachments += it }
            data(PresignResponse(a.id, "${baseUrl}upload/${a.id}?key=${a.key}"))
        },
        Route("PUT", "/upload/{id}", open = true) { c ->
            val a = attachments.firstOrNull { it.id == c.params[0] && it.key == c.query["key"] }
                ?: throw ApiFailure(403, "Ссылка для загрузки недействительна", "FORBIDDEN")
            a.bytes = c.body
            Raw(ByteArray(0), "text/plain")
        },
        Route("PUT", "/api/attachments/{resource}/{resourceId}/{attachmentId}", open = false) { c ->
            val a = attachment(c)
            if (a.bytes == null) throw ApiFailure(400, "Файл ещё не загружен", "UPLOAD_MISSING")
            a.finalized = true
            data(FinalizeResponse(a.id))
        },
        Route("DELETE", "/api/attachments/{resource}/{resourceId}/{attachmentId}", open = false) { c ->
            attachments.remove(attachment(c))
            data(DeletedResponse(true))
        },
        Route("GET", "/api/attachments/{resource}/{resourceId}/{attachmentId}/raw", open = false) { c ->
            val a = attachment(c).takeIf { it.finalized } ?: throw ApiFailure(404, "Вложение не найдено", "NOT_FOUND")
            val disposition = if (c.query["mode"] == "inline") "inline" else "attachment"
            Raw(a.bytes!!, a.request.mimeType, "$disposition; filename*=UTF-8''${URLEncoder.encode(a.request.fileName, "UTF-8")}")
        },

        Route("GET", "/api/payroll/me/profile", open = false) { c -> data(payroll.profile(c.user, c.member)) },
        Route("GET", "/api/payroll/me/dashboard", open = false) { c ->
            data(payroll.dashboard(c.member, YearMonth.parse(c.query["month"].orEmpty())))
        },
        Route("GET", "/api/payroll/me/shifts", open = false) { c ->
            data(payroll.shifts(c.member, YearMonth.parse(c.query["month"].orEmpty())))
        },
        Route("GET", "/api/payroll/me/schedule", open = false) { c ->
            val days = c.query["days"]?.toIntOrNull() ?: throw invalid("Не указано число дней")
            data(payroll.schedule(c.member, LocalDate.parse(c.query["start"].orEmpty()), days, c.zone()))
        },
        Route("GET", "/api/payroll/qr", open = false) { c -> data(payroll.qr(c.user, c.member)) },
        Route("POST", "/api/payroll/qr/scan", open = false) { c -> data(payroll.scan(c.member, c.read(), c.zone())) },
        Route("POST", "/api/kiosk/events", open = false) { c -> data(payroll.events(c.read())) },

        Route("GET", "/api/app/android/version", open = true) { _ ->
            val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
            data(AndroidVersionInfo(
                version.versionCode, version.versionName, "${baseUrl}downloads/lornefen-${version.versionCode}.apk",
                sha256, version.releaseNotes, version.minSupportedVersionCode,
            ))
        },
        Route("GET", "/downloads/lornefen-{code}.apk", open = true) { c ->
            if (c.params[0] != version.versionCode.toString()) throw ApiFailure(404, "Нет такой сборки", "NOT_FOUND")
            Raw(apk, "application/vnd.android.package-archive")
        },
    )

    /** A valid Bearer token, and for every API call a membership in the X-Organization-Id organisation. */
    private fun authorize(c: Call) {
        val token = c.exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val t = accessTokens[token]?.takeIf { it.expires.isAfter(Instant.now()) }
            ?: throw ApiFailure(401, "Требуется вход", "UNAUTHORIZED")
        c.user = users.first { it.id == t.userId }
        val orgId = c.exchange.requestHeaders.getFirst("X-Organization-Id")
        c.member = c.user.memberships.firstOrNull { it.organizationId == orgId }
            ?: throw ApiFailure(403, "Нет доступа к организации", "FORBIDDEN")
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val answer = try {
            val matching = routes.filter { it.pattern.matches(path) }
            val route = matching.firstOrNull { it.method == exchange.requestMethod }
                ?: throw ApiFailure(if (matching.isEmpty()) 404 else 405, "Не найдено", "NOT_FOUND")
            val call = Call(exchange, route.pattern.matchEntire(path)!!.groupValues.drop(1))
            if (!route.open) authorize(call)
            when (val result = route.handle(call)) {
                is Raw -> result.also { r -> r.disposition?.let { exchange.responseHeaders.add("Content-Disposition", it) } }
                else -> Raw(buildJsonObject { put("success", true); put("data", result as JsonElement) }.toString().toByteArray(), JSON)
            }.let { 200 to it }
        } catch (e: Exception) {
            val failure = when (e) {
                is ApiFailure -> e
                is IllegalArgumentException, is DateTimeException -> ApiFailure(400, "Некорректный запрос: ${e.message}", "BAD_REQUEST")
                else -> ApiFailure(500, "Внутренняя ошибка: $e", "INTERNAL").also { e.printStackTrace() }
            }
            val body = buildJsonObject { put("success", false); put("error", failure.message); put("code", failure.code) }
            failure.status to Raw(body.toString().toByteArray(), JSON)
        }
        exchange.responseHeaders.add("Content-Type", answer.second.type)
        exchange.sendResponseHeaders(answer.first, if (answer.second.bytes.isEmpty()) -1 else answer.second.bytes.size.toLong())
        exchange.responseBody.use { it.write(answer.second.bytes) }
    }

    init {
        http.createContext("/", ::handle)
        http.start()
    }

    override fun close() = http.stop(0)

    companion object {
        private const val JSON = "application/json; charset=utf-8"

        /** Port 0 takes a free port; accessTtl is how long an access token lives before the app must refresh. */
        fun start(port: Int = 0, accessTtl: Duration = Duration.ofMinutes(2)) = StubServer(loadSeed(), port, accessTtl)
    }
}

/** Starts the stub API on the given port (default 8080) and prints its base URL. */
fun main(args: Array<String>) {
    val server = StubServer.start(port = args.firstOrNull()?.toInt() ?: 8080)
    println("LorneFen stub API at ${server.baseUrl} (run the app with -Dlornefen.baseUrl=${server.baseUrl})")
}
