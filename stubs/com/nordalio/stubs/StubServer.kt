/*
 * STAND-IN SERVER, not the real one. The real server of this program can't be had, so this is a
 * small working stand-in for it: only the calls the client (com.nordalio.internet.ApiService)
 * makes, on the JDK's com.sun.net.httpserver, listening on 127.0.0.1 only, with all state in
 * memory (lost when it stops). It knows only the users it is started with (or given by addUser).
 * It never grants a validity date: the accounts it sends have no `valid` (and no `cancelled`),
 * so real accounts stay behind the program's licence check and can't measure. It refuses a user
 * under the test account's id, so no login through it becomes the test account.
 *
 * Manual run: main(port, users as email:password:accountid ...). Without arguments it takes the
 * port from the address in -Dnordalio.server and the users from the environment variable
 * NORDALIO_STUB_USERS (space separated), so the pom's exec set-up can start it:
 *   mvn -o -B test-compile
 *   NORDALIO_STUB_USERS=anna@example.org:secret:1000000001 mvn -o -B exec:exec \
 *     -Dexec.classpathScope=test -Dmain.class=com.nordalio.stubs.StubServerKt \
 *     -Dnordalio.server=http://127.0.0.1:8090
 * then start the program with -Dnordalio.server=http://127.0.0.1:8090 as well.
 */
package com.nordalio.stubs

import com.nordalio.data.LoginStatus
import com.nordalio.database.TEST_ACCOUNT_ID
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class StubServer(port: Int = 0, private val pageSize: Int = 50) {

    private class User(val email: String, val password: String, val accountid: String, val userid: String)
    private class Session(val user: User, val clientid: String)
    private class Item(val seq: Long, val data: JsonObject)

    private val users = HashMap<String, User>()
    private val sessions = HashMap<String, Session>()
    // account id -> kind -> item id -> item; seq grows with every stored item
    private val store = HashMap<String, HashMap<String, LinkedHashMap<String, Item>>>()
    private var seq = 0L

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        for (call in listOf("login", "checkLogin", "uploadAccount", "uploadUser", "uploadTemplate",
                "uploadPerson", "uploadChart", "downloadModified")) {
            server.createContext("/$call") { answer(it, call) }
        }
    }

    fun start(): StubServer { server.start(); return this }
    fun stop() = server.stop(0)

    /** Adds a user who may log in, with its account (no validity date) and user rows. */
    @Synchronized
    fun addUser(email: String, password: String, accountid: String) {
        require(accountid != TEST_ACCOUNT_ID) { "the test account $TEST_ACCOUNT_ID is the program's own, not a server's" }
        val user = User(email, password, accountid, UUID.randomUUID().toString())
        users[email] = user
        if (items(accountid, "account")[accountid] == null) {
            put(accountid, "account", accountid, buildJsonObject { put("id", accountid); put("name", email); put("email", email) })
        }
        put(accountid, "user", user.userid, buildJsonObject {
            put("id", user.userid); put("accountid", accountid); put("name", email); put("email", email)
        })
    }

    private fun items(accountid: String, kind: String) =
        store.getOrPut(accountid) { HashMap() }.getOrPut(kind) { LinkedHashMap() }

    private fun put(accountid: String, kind: String, id: String, data: JsonObject) {
        val list = items(accountid, kind)
        list.remove(id)
        list[id] = Item(++seq, data)
    }

    private fun answer(exchange: HttpExchange, call: String) {
        val reply = try {
            val body = json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            synchronized(this) { handle(call, body) }
        } catch (e: Exception) {
            null
        }
        val bytes = (reply ?: buildJsonObject { put("success", false); put("error", "bad request") }).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (reply == null) 400 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.content ?: ""

    private fun handle(call: String, body: JsonObject): JsonObject {
        when (call) {
            "login" -> {
                val user = users[body.str("email")]
                if (user == null || user.password != body.str("password")) {
                    return buildJsonObject {
                        put("success", false); put("error", "wrong e-mail or password"); put("status", LoginStatus.NeedPwLogin.value)
                    }
                }
                val token = UUID.randomUUID().toString()
                sessions[token] = Session(user, body.str("clientid"))
                return loginReply(user, token)
            }
            "checkLogin" -> {
                val user = session(body)
                    ?: return buildJsonObject {
                        put("success", true); put("error", "password login needed"); put("status", LoginStatus.NeedPwLogin.value)
                    }
                return loginReply(user, body.str("token"))
            }
        }
        val user = session(body["credentials"]!!.jsonObject)
            ?: return buildJsonObject { put("success", false); put("error", "not logged in") }
        val data = body["data"]!!.jsonObject
        val accountid = user.accountid
        when (call) {
            "uploadAccount" -> put(accountid, "account", accountid, JsonObject(data + ("id" to JsonPrimitive(accountid)) + noValidity))
            "uploadUser" -> put(accountid, "user", data.str("id"), data)
            "uploadTemplate" -> put(accountid, "template", data.str("id"), data)
            "uploadPerson" -> put(accountid, "person", data.str("id"), data)
            "uploadChart" -> put(accountid, "diagnostic", data["diagnostic"]!!.jsonObject.str("id"), data)
            "downloadModified" -> return download(accountid, data)
        }
        return buildJsonObject { put("success", true) }
    }

    private fun session(cred: JsonObject): User? {
        val session = sessions[cred.str("token")] ?: return null
        return session.user.takeIf {
            it.accountid == cred.str("accountid") && it.email == cred.str("email") && session.clientid == cred.str("clientid")
        }
    }

    private fun loginReply(user: User, token: String) = buildJsonObject {
        put("success", true)
        put("status", LoginStatus.Success.value)
        put("token", token)
        put("account", items(user.accountid, "account")[user.accountid]!!.data)
        put("user", items(user.accountid, "user")[user.userid]!!.data)
    }

    /** Everything changed since the markers in the client's account row, persons, templates and diagnostics in pages. */
    private fun download(accountid: String, account: JsonObject): JsonObject {
        fun since(kind: String, marker: String): List<Item> {
            val from = (account[marker] as? JsonPrimitive)?.longOrNull ?: 0L
            return items(accountid, kind).values.filter { it.seq > from }.sortedBy { it.seq }
        }
        val accounts = since("account", "serverAccountModified")
        val users = since("user", "serverUserModified")
        val persons = since("person", "serverPersonModified")
        val templates = since("template", "serverTemplateModified")
        // Diagnostics wait until all persons are sent, so their person is there when they arrive.
        val pendingDiagnostics = since("diagnostic", "serverDiagnosticModified")
        val diagnostics = if (persons.size > pageSize) listOf() else pendingDiagnostics
        return buildJsonObject {
            put("success", true)
            accounts.lastOrNull()?.let { item ->
                // The client's own sync fields are sent back as the client sent them.
                put("account", JsonObject(item.data + account.filterKeys { it in clientFields } + noValidity))
                put("accountModified", item.seq)
            }
            page(this, "users", "usersModified", null, users, Int.MAX_VALUE)
            page(this, "persons", "personsModified", "morePersons", persons, pageSize)
            page(this, "templates", "templatesModified", "moreTemplates", templates, pageSize)
            page(this, "diagnostics", "diagnosticsModified", "moreDiagnostics", diagnostics, pageSize)
            if (persons.size > pageSize && pendingDiagnostics.isNotEmpty()) put("moreDiagnostics", true)
        }
    }

    private fun page(obj: kotlinx.serialization.json.JsonObjectBuilder, name: String, marker: String, more: String?, list: List<Item>, size: Int) {
        if (list.isEmpty()) return
        val sent = list.take(size)
        obj.put(name, kotlinx.serialization.json.JsonArray(sent.map { it.data }))
        obj.put(marker, sent.last().seq)
        if (more != null) obj.put(more, list.size > size)
    }

    companion object {
        val json = Json { ignoreUnknownKeys = true }
        private val clientFields = setOf("needSync", "serverAccountModified", "serverUserModified", "serverPersonModified",
            "serverTemplateModified", "serverDiagnosticModified", "lastSynchronize", "lastSyncResult")
        private val noValidity: Map<String, JsonElement> = mapOf("valid" to JsonNull, "cancelled" to JsonNull)
    }
}

/** args: port, then users as email:password:accountid */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getProperty("nordalio.server")?.let { java.net.URI(it).port } ?: 0
    val users = if (args.isNotEmpty()) args.drop(1) else System.getenv("NORDALIO_STUB_USERS")?.split(" ") ?: listOf()
    val stub = StubServer(port)
    for (user in users.filter { it.isNotBlank() }) {
        val (email, password, accountid) = user.split(":", limit = 3)
        stub.addUser(email, password, accountid)
    }
    stub.start()
    println("stand-in server at ${stub.url} (-Dnordalio.server=${stub.url})")
}
