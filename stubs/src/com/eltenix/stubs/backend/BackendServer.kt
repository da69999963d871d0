// Stand-in for the analytics backend that BackendApiClient posts to: a local server on 127.0.0.1
// answering its seven endpoints (see stubs/backend/README.md).
package com.eltenix.stubs.backend

import com.github.luben.zstd.ZstdInputStream
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.TreeMap

/**
 * Stands in for the Eltenix analytics gateway (https://statgw.eltenix.com) that BackendApiClient
 * posts to. A small HTTP server on 127.0.0.1 that answers its seven endpoints from what it has
 * received (reports, backend ids, payments) and from the editable JSON files in [dataDir]
 * (config.json, experiments.json, messaging.json). The answers are the JSON BackendJsonParser
 * reads; stubs/backend/README.md describes each one.
 */
class BackendServer(port: Int = 0, private val dataDir: File = File("stubs/backend")) {

    /** One report body as received, with the app key and the decoded id headers. */
    class ReceivedReport(val appId: String, val deviceId: String, val userId: String?, val json: JSONObject) {
        /** The events of every package, in order. */
        fun events(): List<JSONObject> {
            val packages = json.optJSONArray("packages") ?: return emptyList()
            return objects(packages).flatMap { objects(it.optJSONArray("events") ?: JSONArray()) }
        }
    }

    /** Any request on any endpoint; [headers] has the id headers base64-decoded. */
    class ReceivedRequest(
        val path: String,
        val appId: String,
        val headers: Map<String, String>,
        val body: JSONObject?
    )

    private class Call(val appId: String, val deviceId: String, val userId: String?, val text: String, val body: JSONObject?)

    private class Device(val eltenixId: Long, val created: Long)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val lock = Any()
    private val reportList = mutableListOf<ReceivedReport>()
    private val requestList = mutableListOf<ReceivedRequest>()
    private val devices = HashMap<Pair<String, String>, Device>()
    private val crossPlatformIds = HashMap<Pair<String, String>, Long>()
    private val firstVersions = HashMap<Pair<String, String>, String>()
    private var nextEltenixId = 1001L

    /** When set, every endpoint answers this HTTP status (the request is still recorded). */
    @Volatile
    var failWith: Int? = null

    /** When set, one line per request is written here. */
    @Volatile
    var echo: PrintStream? = null

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    val reports: List<ReceivedReport> get() = synchronized(lock) { reportList.toList() }

    val requests: List<ReceivedRequest> get() = synchronized(lock) { requestList.toList() }

    init {
        val routes = mapOf<String, (Call) -> String>(
            "/v2/analytics/report" to ::report,
            "/v2/analytics/config" to { _ -> data("config.json") },
            "/v2/analytics/identification" to ::identification,
            "/v2/remoteconfig/experiments" to { _ -> data("experiments.json") },
            "/v2/remoteconfig/offer" to ::offer,
            "/v2/verify/payment" to ::verify,
            "/v2/messaging/config" to { _ -> data("messaging.json") }
        )
        routes.forEach { (path, handler) -> server.createContext(path) { handle(it, path, handler) } }
    }

    fun start(): BackendServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** Every received event with this code, across all reports. */
    fun events(code: String): List<JSONObject> = reports.flatMap { it.events() }.filter { it.optString("code") == code }

    fun printReports(out: PrintStream) {
        val list = reports
        out.println("Backend received ${list.size} report(s)")
        list.forEachIndexed { i, report ->
            out.println("#${i + 1} appId=${report.appId} deviceId=${report.deviceId} userId=${report.userId ?: "-"}")
            report.events().forEach { out.println("    ${it.optString("code")}  $it") }
        }
        out.flush()
    }

    private fun handle(exchange: HttpExchange, path: String, handler: (Call) -> String) {
        try {
            if (exchange.requestURI.path != path) return answer(exchange, 404, "")
            if (exchange.requestMethod != "POST") return answer(exchange, 405, "")
            val appId = query(exchange.requestURI.rawQuery)["appId"] ?: ""
            val headers = decodeHeaders(exchange.requestHeaders)
            val raw = exchange.requestBody.use { it.readBytes() }
            val zstd = exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/zstd") == true
            val bytes = if (zstd) ZstdInputStream(raw.inputStream()).use { it.readBytes() } else raw
            val text = String(bytes, Charsets.UTF_8)
            val body = text.trim().takeIf { it.startsWith("{") }?.let { JSONObject(it) }
            synchronized(lock) { requestList += ReceivedRequest(path, appId, headers, body) }
            val call = Call(appId, headers["DeviceId"] ?: "", headers["UserId"], text, body)
            echo?.println("POST $path appId=$appId deviceId=${call.deviceId} userId=${call.userId ?: "-"} ${bytes.size} bytes")
            val fail = failWith
            if (fail != null) return answer(exchange, fail, JSONObject().put("error", "failWith $fail").toString())
            answer(exchange, 200, handler(call))
        } catch (e: JSONException) {
            answer(exchange, 400, JSONObject().put("error", e.toString()).toString())
        } catch (e: Exception) {
            answer(exchange, 500, JSONObject().put("error", e.toString()).toString())
        }
    }

    private fun answer(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun data(name: String): String = File(dataDir, name).readText()

    /** Stores the report and remembers the device's first app version. */
    private fun report(call: Call): String {
        val json = call.body ?: throw JSONException("report body is not a JSON object")
        val report = ReceivedReport(call.appId, call.deviceId, call.userId, json)
        val version = objects(json.optJSONArray("packages") ?: JSONArray())
            .map { it.optString("appVersion") }.firstOrNull { it.isNotEmpty() }
        synchronized(lock) {
            reportList += report
            if (version != null) firstVersions.putIfAbsent(call.appId to call.deviceId, version)
        }
        echo?.println("    events: ${report.events().joinToString(" ") { it.optString("code") }}")
        return "{}"
    }

    /**
     * Gives the device its eltenixId once and answers the same id later. The cross-platform id is
     * the id of the first device seen with the same UserId (or the device's own id without one).
     * The summary counts the "rp" and "sbs" events this device has reported.
     */
    private fun identification(call: Call): String = synchronized(lock) {
        val key = call.appId to call.deviceId
        val newUser = key !in devices
        val device = devices.getOrPut(key) { Device(nextEltenixId++, System.currentTimeMillis()) }
        val userKey = call.userId?.takeIf { it.isNotEmpty() }?.let { "user:$it" } ?: "device:${call.deviceId}"
        val crossId = crossPlatformIds.getOrPut(call.appId to userKey) { device.eltenixId }
        val events = reportList.filter { it.appId == call.appId && it.deviceId == call.deviceId }.flatMap { it.events() }
        val payments = events.filter { it.optString("code") == "rp" }
        val subscriptions = events.filter { it.optString("code") == "sbs" }
        JSONObject()
            .put("eltenixId", device.eltenixId)
            .put("crossPlatformEltenixId", crossId)
            .put("eltenixIdTimestamp", device.created)
            .put("created", device.created)
            .put("newUser", newUser)
            .put("firstVersion", firstVersions[key]) // null leaves the key out
            .put("payingCapacity", if (payments.isEmpty() && subscriptions.isEmpty()) 0 else 1)
            .put("paymentsCount", payments.size)
            .put("paymentsSum", payments.sumOf { it.optDouble("price", 0.0) })
            .put("subscriptionPaymentsCount", subscriptions.size)
            .put("subscriptionPaymentsSum", subscriptions.sumOf { it.optDouble("price", 0.0) })
            .put("subscriptionStatus", if (subscriptions.isEmpty()) 0 else 1)
            .toString()
    }

    /**
     * For each requested id found in experiments.json, picks one of its groups (parameters[].key,
     * sorted) by floorMod((deviceId + experimentId).hashCode(), groups); unknown ids are left out.
     */
    private fun offer(call: Call): String {
        val requested = call.body?.optJSONArray("experiments")
            ?: call.text.trim().takeIf { it.startsWith("[") }?.let { JSONArray(it) }
            ?: JSONArray()
        val experiments = objects(JSONObject(data("experiments.json")).optJSONArray("experiments") ?: JSONArray())
        val involved = JSONArray()
        for (i in 0 until requested.length()) {
            val id = requested.optLong(i, Long.MIN_VALUE)
            val experiment = experiments.firstOrNull { it.optLong("experimentId", Long.MIN_VALUE) == id } ?: continue
            val groups = objects(experiment.optJSONArray("parameters") ?: JSONArray())
                .map { it.optString("key") }.filter { it.isNotEmpty() }.sorted()
            if (groups.isEmpty()) continue
            val group = groups[Math.floorMod((call.deviceId + id).hashCode(), groups.size)]
            involved.put(JSONObject().put("id", id).put("group", group))
        }
        return JSONObject().put("involvedExperiments", involved).toString()
    }

    /**
     * Checks the base64 SHA1withRSA signature of the receipt text against the base64 X.509 RSA
     * public key: 0 valid (result = the receipt's orderId), 1 not valid, 2 unreadable key.
     */
    private fun verify(call: Call): String {
        val body = call.body ?: throw JSONException("verify body is not a JSON object")
        val receipt = body.optString("receipt")
        val key = try {
            val spec = X509EncodedKeySpec(Base64.getMimeDecoder().decode(body.optString("publicKey")))
            KeyFactory.getInstance("RSA").generatePublic(spec)
        } catch (e: Exception) {
            return verification(2, "malformed public key: ${e.message}")
        }
        val valid = try {
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                update(receipt.toByteArray(Charsets.UTF_8))
                verify(Base64.getMimeDecoder().decode(body.optString("signature")))
            }
        } catch (e: Exception) {
            false
        }
        if (!valid) return verification(1, null)
        val orderId = try { JSONObject(receipt).optString("orderId") } catch (e: JSONException) { "" }
        return verification(0, orderId.ifEmpty { "verified" })
    }

    private fun verification(status: Int, result: String?): String =
        JSONObject().put("status", status).put("verificationResult", result ?: JSONObject.NULL).toString()

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val parts = it.split('=', limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }

    /** Header names in their canonical case; id headers base64-decoded when X-Id-Encoding says so. */
    private fun decodeHeaders(headers: Headers): Map<String, String> {
        val base64 = headers.getFirst("X-Id-Encoding").equals("base64", ignoreCase = true)
        val result = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        headers.forEach { (name, values) ->
            val value = values.firstOrNull() ?: return@forEach
            val idName = ID_HEADERS.firstOrNull { it.equals(name, ignoreCase = true) }
            result[idName ?: name] = if (idName != null && base64) decodeBase64(value) else value
        }
        return result
    }

    private fun decodeBase64(value: String): String = try {
        String(Base64.getMimeDecoder().decode(value), Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        value
    }

    private companion object {
        val ID_HEADERS = listOf("DeviceId", "PreviousDeviceId", "UserId", "PreviousUserId")

        fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }
}

/** Starts the server on args[0], or -Deltenix.backend.port, or 8765; prints the reports on exit. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: System.getProperty("eltenix.backend.port")?.toInt() ?: 8765
    val server = BackendServer(port).start()
    server.echo = System.out
    Runtime.getRuntime().addShutdownHook(Thread { server.printReports(System.out) })
    println("Eltenix backend stand-in listening on ${server.url} (data: stubs/backend, Ctrl-C to stop)")
    Thread.currentThread().join()
}
