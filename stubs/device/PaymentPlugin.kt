// Stand-in for the payment plugin app, which cannot be had here. It answers the SDK's request
// bundles (through Device, which plays the activity round trip) and its two Messenger services,
// computing every answer from the request and from what it holds in memory. Not test code.
package io.weldaria.standin

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import io.weldaria.sdk.data.models.Label
import io.weldaria.sdk.data.models.ReconciliationList
import io.weldaria.sdk.data.models.ReconciliationMerchant
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.data.models.ReconciliationSchemes
import io.weldaria.sdk.data.models.SchemeName
import io.weldaria.sdk.data.models.SchemeTotal
import io.weldaria.sdk.data.models.SchemeTotals
import io.weldaria.sdk.data.models.Session
import io.weldaria.sdk.data.models.TransactionBannerList
import io.weldaria.sdk.data.models.TransactionReceipt
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.robolectric.Shadows.shadowOf

/**
 * The payment plugin. One plugin at a time; [install] names its package. Its state belongs to the
 * current Robolectric application, so each test starts with an empty, uninstalled plugin.
 *
 * Rules, in the order a request meets them:
 *  1. Health codes set with [reportHealthOnce] refuse the next request: the reply holds only
 *     "healthCheckErrors", nothing is done.
 *  2. Login (1) and check session (3) need no session; logout (2) answers notLoggedIn=true when the
 *     request's loginSessionUuid is not the live session; any other command answers notAuth=true.
 *  3. A payment (4) after [holdNextPayment] is held unanswered until a cancel or dismiss.
 * Pages (9, 11) are 1-based, newest first; startDate/endDate are inclusive epoch ms, "null" = open.
 * Amounts are minor units; receipt texts show them as "15.00" for 1500.
 * Transactions only ever approve (there is no decline).
 */
object PaymentPlugin {

    /** Card schemes the plugin knows; purchases take them in turn. */
    val schemes = listOf(
        Label("مدى", "mada"), Label("فيزا", "VISA"), Label("ماستركارد", "MasterCard")
    )
    val merchant = ReconciliationMerchant(
        "M-000451", Label("متجر ويلدا التجريبي", "Welda Test Shop"), Label("الرياض", "Riyadh"), "5411"
    )
    const val SOFTWARE_VERSION = "1.0.0"

    /** The credentials of one login; null fields were not sent. */
    data class Credentials(
        val jwt: String? = null,
        val email: String? = null,
        val mobile: String? = null,
        val tid: String? = null,
        val userEnter: Boolean = false,
        val deviceConnect: Boolean = false
    )

    /** A live or ended login. */
    data class LoginSession(
        val uuid: String,
        val clientPackageName: String,
        val credentials: Credentials,
        val terminalId: String,
        val userName: String,
        val phone: String?,
        val email: String?
    )

    /** A stored transaction; [refundOf] is the purchase a refund returns money of. */
    data class Transaction(
        val receipt: TransactionReceipt,
        val localTransactionId: String?,
        val refundOf: String? = null,
        val reconciliationUuid: String? = null
    )

    private data class StoredReconciliation(val receipt: ReconciliationReceipt, val createdAt: Long)

    /** Everything the plugin holds; one per Robolectric application, so one per test. */
    private class State {
        var packageName: String? = null
        var adminPin: String? = null
        val requests = mutableListOf<Bundle>()
        val logins = mutableListOf<LoginSession>()
        var currentLogin: LoginSession? = null
        val transactions = mutableListOf<Transaction>()
        val reconciliations = mutableListOf<StoredReconciliation>()
        val paymentSessions = mutableMapOf<String, String?>()
        val sessionAmounts = mutableMapOf<String, Long>()
        var healthCodes: IntArray? = null
        var holdNextPayment = false
        var dismissNextSession = false
        var stan = 0
        var held: Held? = null
    }

    /** A held request and, once a cancel or dismiss answered it, its reply. */
    private class Held(val request: Bundle, var reply: Bundle? = null)

    private val s: State get() = World.of(this) { State() }

    /** The package the plugin is installed under, or null. */
    val packageName: String? get() = s.packageName

    /** Set by a test: refunds and reconciles then need this PIN. Null: any PIN passes. */
    var adminPin: String?
        get() = s.adminPin
        set(value) { s.adminPin = value }

    /** Every request bundle received, oldest first. */
    val requests: List<Bundle> get() = s.requests
    val lastRequest: Bundle? get() = s.requests.lastOrNull()

    /** All logins made, oldest first; the live one is [currentLogin]. */
    val logins: List<LoginSession> get() = s.logins
    val currentLogin: LoginSession? get() = s.currentLogin
    /** The credentials of the last successful login. */
    val lastCredentials: Credentials? get() = s.logins.lastOrNull()?.credentials

    val transactions: List<Transaction> get() = s.transactions
    val reconciliations: List<ReconciliationReceipt> get() = s.reconciliations.map { it.receipt }

    /** Payment session id -> uuid of the transaction that paid it (null while unpaid). */
    val paymentSessions: Map<String, String?> get() = s.paymentSessions

    /** True while a held request waits for a cancel or dismiss. */
    val isHolding: Boolean get() = s.held.let { it != null && it.reply == null }

    // ---------------------------------------------------------------- installation and test knobs

    /**
     * Registers [packageName] as installed on the Robolectric device and binds its two Messenger
     * services ("dismissService", "pluginService") to the same package, as the SDK binds them.
     */
    fun install(application: Application, packageName: String) {
        shadowOf(application.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            versionName = SOFTWARE_VERSION
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        })
        val app = shadowOf(application)
        app.setComponentNameAndServiceForBindServiceForIntent(
            Intent("dismissService").setPackage(packageName),
            ComponentName(packageName, "$packageName.DismissService"),
            Messenger(Handler(Looper.getMainLooper(), ::onDismissMessage)).binder
        )
        app.setComponentNameAndServiceForBindServiceForIntent(
            Intent("pluginService").setPackage(packageName),
            ComponentName(packageName, "$packageName.PluginService"),
            Messenger(Handler(Looper.getMainLooper(), ::onPluginServiceMessage)).binder
        )
        s.packageName = packageName
    }

    /** The next request (any command) is refused with these HealthCheckTypes codes, once. */
    fun reportHealthOnce(vararg codes: Int) {
        s.healthCodes = codes
    }

    /** The next payment (command 4) that passes the session check is held unanswered. */
    fun holdNextPayment() {
        s.holdNextPayment = true
    }

    /** The next payment-session request (command 7) answers status="dismiss", once. */
    fun dismissNextSession() {
        s.dismissNextSession = true
    }

    /** Fixes the amount an unknown payment session is paid with (else derived from its id). */
    fun openSession(sessionId: String, amount: Long) {
        s.paymentSessions.putIfAbsent(sessionId, null)
        s.sessionAmounts[sessionId] = amount
    }

    // -------------------------------------------------------------------------- request handling

    /** Answers one request bundle; null when the request is held (see [takeReleasedReply]). */
    internal fun handle(request: Bundle): Bundle? {
        val s = s
        s.requests += Bundle(request)
        val command = request.getInt("requestCommand")
        s.healthCodes?.let { codes ->
            s.healthCodes = null
            return Bundle().apply { putIntArray("healthCheckErrors", codes) }
        }
        val live = s.currentLogin?.takeIf { it.uuid == request.getString("loginSessionUuid") }
        return when (command) {
            1 -> login(request)
            2 -> logout(live)
            3 -> checkSession(request)
            else -> if (live == null) Bundle().apply { putBoolean("notAuth", true) } else when (command) {
                4 -> if (s.holdNextPayment) {
                    s.holdNextPayment = false
                    s.held = Held(request)
                    null
                } else payment(request)
                5 -> reversal(request)
                6 -> reconcile(request, live)
                7 -> paymentSession(request)
                8 -> transactionByUuid(request)
                9 -> transactionPage(request)
                10 -> reconciliationByUuid(request)
                11 -> reconciliationPage(request)
                else -> message("unknown requestCommand $command")
            }
        }
    }

    /** The reply a cancel or dismiss gave the held request, once; the hold then ends. */
    internal fun takeReleasedReply(): Bundle? {
        val reply = s.held?.reply ?: return null
        s.held = null
        return reply
    }

    private fun login(request: Bundle): Bundle {
        val credentials = Credentials(
            jwt = request.getString("jwt"),
            email = request.getString("email"),
            mobile = request.getString("mobile"),
            tid = request.getString("tid"),
            userEnter = request.getString("userEnter") == "true",
            deviceConnect = request.getString("DeviceConnect") == "true"
        )
        val user: String = with(credentials) {
            when {
                jwt != null -> jwt
                email != null -> email
                mobile != null -> mobile
                userEnter -> "entered-user"
                deviceConnect -> "linked-device"
                else -> ""
            }
        }
        val needsTid = credentials.email != null || credentials.mobile != null
        if (user.isBlank() || needsTid && credentials.tid.isNullOrBlank()) {
            return message("invalid credentials")
        }
        // Email and mobile logins name their terminal; the others get one derived from the user.
        val terminalId = credentials.tid
            ?: "T" + "%07d".format(Locale.ROOT, Math.floorMod(user.hashCode(), 10_000_000))
        val session = LoginSession(
            uuid = UUID.randomUUID().toString(),
            clientPackageName = request.getString("clientPackageName").orEmpty(),
            credentials = credentials,
            terminalId = terminalId,
            userName = credentials.email?.substringBefore('@') ?: user,
            phone = credentials.mobile,
            email = credentials.email
        )
        s.logins += session
        s.currentLogin = session
        return Bundle().apply {
            putBoolean("isLoginSucceed", true)
            putString("loginSessionUuid", session.uuid)
            putString("terminalId", terminalId)
        }
    }

    private fun logout(live: LoginSession?): Bundle = Bundle().apply {
        if (live == null) putBoolean("notLoggedIn", true)
        else {
            s.currentLogin = null
            putBoolean("isLoggedOutSucceed", true)
        }
    }

    private fun checkSession(request: Bundle): Bundle = Bundle().apply {
        val login = s.currentLogin ?: return@apply
        if (login.clientPackageName != request.getString("clientPackageName")) {
            putString("package", login.clientPackageName)
            return@apply
        }
        putString("tid", login.terminalId)
        putString("userName", login.userName)
        putString("phone", login.phone)
        putString("email", login.email)
        putString("merchantEn", merchant.name.english)
        putString("merchantAr", merchant.name.arabic)
    }

    private fun payment(request: Bundle): Bundle {
        val type = request.getString("paymentType")
        if (type != "purchase" && type != "refund") return message("unknown paymentType $type")
        val amount = request.getLong("amount")
        if (amount <= 0) return Bundle().apply { putBoolean("invalidArgs", true) }
        if (type == "refund" && !pinPasses(request)) {
            return Bundle().apply { putBoolean("invalidAdminPin", true) }
        }
        val localId = request.getString("localTransactionId")?.lowercase()
        s.transactions.firstOrNull { localId != null && it.localTransactionId == localId }?.let {
            return receipts(it.receipt, isNew = false)
        }
        var scheme = nextScheme()
        var refundOf: String? = null
        if (type == "refund") {
            val uuid = request.getString("transactionUuid")
            val original = s.transactions.firstOrNull { it.receipt.uuid == uuid && it.refundOf == null }
                ?: return message("transaction $uuid not found")
            if (original.receipt.status != "approved") {
                return message("transaction $uuid is ${original.receipt.status}")
            }
            val refundable = original.receipt.amount - s.transactions
                .filter { it.refundOf == uuid && it.receipt.status == "approved" }
                .sumOf { it.receipt.amount }
            if (amount > refundable) {
                return message("refund of ${money(amount)} exceeds the refundable ${money(refundable)}")
            }
            scheme = original.receipt.scheme ?: scheme
            refundOf = uuid
        }
        val receipt = TransactionReceipt(
            uuid = UUID.randomUUID().toString(),
            type = type,
            status = "approved",
            amount = amount,
            scheme = scheme,
            customerReferenceNumber = request.getString("customerReferenceNumber"),
            createdAt = System.currentTimeMillis()
        )
        s.transactions += Transaction(receipt, localId, refundOf)
        return receipts(receipt, isNew = true)
    }

    private fun reversal(request: Bundle): Bundle {
        val uuid = request.getString("transactionUuid")
        val index = s.transactions.indexOfFirst { it.receipt.uuid == uuid }
        if (index < 0) return message("transaction $uuid not found")
        val transaction = s.transactions[index]
        if (transaction.receipt.status == "reversed") {
            return message("transaction $uuid is already reversed")
        }
        val reversed = transaction.receipt.copy(status = "reversed")
        s.transactions[index] = transaction.copy(receipt = reversed)
        return receipts(reversed, isNew = false)
    }

    private fun reconcile(request: Bundle, live: LoginSession): Bundle {
        if (!pinPasses(request)) return Bundle().apply { putBoolean("invalidAdminPin", true) }
        val uuid = request.getString("reconcileUuid") ?: UUID.randomUUID().toString()
        s.reconciliations.firstOrNull { it.receipt.uuid == uuid }?.let {
            return reconciliationReply(it.receipt)
        }
        // The batch: every transaction since the last reconcile; reversed ones are not counted.
        val batch = s.transactions.filter { it.reconciliationUuid == null }
        val counted = batch.filter { it.receipt.status == "approved" }
        val now = Instant.now().atZone(ZoneId.systemDefault())
        val receipt = ReconciliationReceipt(
            uuid = uuid,
            date = now.format(DateTimeFormatter.ISO_LOCAL_DATE),
            time = now.format(DateTimeFormatter.ofPattern("HH:mm:ss")),
            tid = live.terminalId,
            merchant = merchant,
            system_trace_audit_number = "%06d".format(Locale.ROOT, ++s.stan),
            pos_software_version_number = SOFTWARE_VERSION,
            schemes = schemes.map { label ->
                val ofScheme = counted.filter { it.receipt.scheme == label.english }
                val debit = ofScheme.filter { it.refundOf == null }.map { it.receipt.amount }
                val credit = ofScheme.filter { it.refundOf != null }.map { it.receipt.amount }
                // Debit = purchases, credit = refunds; total adds both, in count and in amount.
                val totals = SchemeTotals(
                    SchemeTotal(debit.size, money(debit.sum())),
                    SchemeTotal(credit.size, money(credit.sum())),
                    SchemeTotal(debit.size + credit.size, money(debit.sum() + credit.sum()))
                )
                ReconciliationSchemes(SchemeName(label), pos = totals, host = totals)
            }
        )
        s.reconciliations += StoredReconciliation(receipt, System.currentTimeMillis())
        s.transactions.replaceAll { if (it.reconciliationUuid == null) it.copy(reconciliationUuid = uuid) else it }
        return reconciliationReply(receipt)
    }

    private fun paymentSession(request: Bundle): Bundle {
        val sessionId = request.getString("sessionId")
        if (sessionId.isNullOrBlank()) return message("sessionId missing")
        if (s.dismissNextSession) {
            s.dismissNextSession = false
            return Bundle().apply { putString("status", "dismiss") }
        }
        s.paymentSessions[sessionId]?.let { paidBy ->
            return Bundle().apply {
                putString("status", "closed")
                putString("receiptJson", encode(Session(sessionId, "closed", paidBy)))
            }
        }
        val receipt = TransactionReceipt(
            uuid = UUID.randomUUID().toString(),
            type = "purchase",
            status = "approved",
            amount = s.sessionAmounts[sessionId] ?: (1000L + Math.floorMod(sessionId.hashCode(), 9000)),
            scheme = nextScheme(),
            customerReferenceNumber = sessionId,
            createdAt = System.currentTimeMillis()
        )
        s.transactions += Transaction(receipt, request.getString("localTransactionId")?.lowercase())
        s.paymentSessions[sessionId] = receipt.uuid
        return Bundle().apply {
            putBoolean("isTransactionObject", true)
            putString("receiptJson", encode(listOf(receipt)))
        }
    }

    private fun transactionByUuid(request: Bundle): Bundle {
        val uuid = request.getString("transactionUuid")
        val transaction = s.transactions.firstOrNull { it.receipt.uuid == uuid }
            ?: return message("transaction $uuid not found")
        return receipts(transaction.receipt, isNew = false)
    }

    private fun transactionPage(request: Bundle): Bundle {
        val reference = request.getString("customerReferenceNumber")
        val range = dateRange(request)
        val matching = s.transactions.map { it.receipt }
            .filter { it.createdAt in range && (reference == null || it.customerReferenceNumber == reference) }
            .reversed()
        return page(request, matching) { page, size, items ->
            putString("transactionPageResultJson", encode(TransactionBannerList(page, size, matching.size, items)))
        }
    }

    private fun reconciliationByUuid(request: Bundle): Bundle {
        val uuid = request.getString("reconciliationUuid")
        val stored = s.reconciliations.firstOrNull { it.receipt.uuid == uuid }
            ?: return message("reconciliation $uuid not found")
        return reconciliationReply(stored.receipt)
    }

    private fun reconciliationPage(request: Bundle): Bundle {
        val range = dateRange(request)
        val matching = s.reconciliations.filter { it.createdAt in range }.map { it.receipt }.reversed()
        return page(request, matching) { page, size, items ->
            putString("reconciliationPageResultJson", encode(ReconciliationList(page, size, matching.size, items)))
        }
    }

    // ----------------------------------------------------------------------- Messenger services

    /**
     * dismissStatus is true when a held request allowed dismissing (its enableUiDismiss); that
     * request is then answered as dismissed (a session with status "dismiss", others with the
     * serverMessage "dismissed"). False when nothing is held or dismissing was not allowed.
     */
    private fun onDismissMessage(msg: Message): Boolean {
        val current = s.held?.takeIf { it.reply == null && it.request.getBoolean("enableUiDismiss") }
        current?.reply = if (current.request.getInt("requestCommand") == 7) {
            Bundle().apply { putString("status", "dismiss") }
        } else message("dismissed")
        msg.replyTo?.send(Message.obtain().apply { data.putBoolean("dismissStatus", current != null) })
        return true
    }

    /** Cancels the held request when its localTransactionId is the one asked. */
    private fun onPluginServiceMessage(msg: Message): Boolean {
        val withReverse = msg.data.getBoolean("cancelWithReverse")
        val id = msg.data.getString("transactionUuid")
        val current = s.held?.takeIf {
            it.reply == null && id != null &&
                it.request.getString("localTransactionId").equals(id, ignoreCase = true)
        }
        current?.reply = if (withReverse) Bundle().apply { putBoolean("isCancelledWithReverse", true) }
        else message("cancelled")
        msg.replyTo?.send(Message.obtain().apply {
            data.putBoolean("cancelStatus", current != null)
            data.putBoolean("cancelWithReverseStatus", current != null && withReverse)
        })
        return true
    }

    // ---------------------------------------------------------------------------------- helpers

    private fun pinPasses(request: Bundle) = s.adminPin.let { it == null || request.getString("adminPin") == it }

    /** Purchases take the schemes in turn. */
    private fun nextScheme() = schemes[s.transactions.count { it.refundOf == null } % schemes.size].english

    private fun message(text: String) = Bundle().apply { putString("serverMessage", text) }

    private fun receipts(receipt: TransactionReceipt, isNew: Boolean) = Bundle().apply {
        putBoolean("isSucceed", true)
        putBoolean("isNewTransaction", isNew)
        putString("receiptJson", encode(listOf(receipt)))
    }

    private fun reconciliationReply(receipt: ReconciliationReceipt) = Bundle().apply {
        putBoolean("isSucceed", true)
        putString("receiptJson", encode(receipt))
    }

    private fun dateRange(request: Bundle): LongRange {
        fun read(key: String) = request.getString(key)?.takeIf { it != "null" }?.toLong()
        return (read("startDate") ?: Long.MIN_VALUE)..(read("endDate") ?: Long.MAX_VALUE)
    }

    private fun <T> page(request: Bundle, items: List<T>, put: Bundle.(Int, Int, List<T>) -> Unit): Bundle {
        val page = request.getInt("page")
        val size = request.getInt("pageSize")
        if (page < 1 || size < 1) return message("page and pageSize start at 1")
        val from = ((page - 1).toLong() * size).coerceAtMost(items.size.toLong()).toInt()
        val to = (from + size).coerceAtMost(items.size)
        return Bundle().apply {
            putBoolean("isSucceed", true)
            put(page, size, items.subList(from, to))
        }
    }

    private fun money(minor: Long) = "%d.%02d".format(Locale.ROOT, minor / 100, minor % 100)

    private inline fun <reified T> encode(value: T): String =
        URLEncoder.encode(Json.encodeToString(value), Charsets.UTF_8.name())
}
