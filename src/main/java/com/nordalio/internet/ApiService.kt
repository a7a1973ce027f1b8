/*
 * Every call goes through post, which builds the URL, sends the request and turns failures into
 * exceptions; the answer is parsed with the companion's shared json. login and checkLogin post
 * their argument as it is, while the upload calls and downloadModified wrap the payload with the
 * credentials in a TransferUploadData. Templates and charts are reshaped before upload, and
 * convertToChart turns a downloaded TransferDiagnosticComplete back into a ChartData.
 */
package com.nordalio.internet

import com.nordalio.data.ChartData
import com.nordalio.data.LineData
import com.nordalio.data.LoadData
import com.nordalio.data.TransferCredentials
import com.nordalio.data.TransferDiagnosticComplete
import com.nordalio.data.TransferDownloadResult
import com.nordalio.data.TransferLoginData
import com.nordalio.data.TransferLoginResult
import com.nordalio.data.TransferResult
import com.nordalio.data.TransferTemplateData
import com.nordalio.data.TransferUploadData
import com.nordalio.database.AccountEntity
import com.nordalio.database.PersonEntity
import com.nordalio.database.TemplateEntity
import com.nordalio.database.UserEntity
import kotlinx.coroutines.future.await
import kotlinx.serialization.json.Json
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlin.io.encoding.Base64

/**
 * Client of the server at the address in the JVM system property nordalio.server (a base URL).
 * Each call is one POST of JSON to <address>/<call name>, answered with JSON. An unset address,
 * an unreachable server or an answer other than 2xx is thrown as an exception.
 */
class ApiService {

    companion object {
        val instance: ApiService by lazy { ApiService() }

        /**
         * Read anew on each call, so setting the property at run time takes effect on the next
         * request.
         */
        fun serverUrl(): String? = System.getProperty("nordalio.server")

        // TransferTemplateData has a field named type, so the discriminator of TransferData is
        // renamed.
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; classDiscriminator = "kind" }
    }

    /**
     * Reused for every request of this instance; the 10 seconds bound only the connection setup.
     */
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    private suspend fun post(endpoint: String, body: String): String {
        val base = serverUrl()
        if (base.isNullOrBlank()) throw Exception("no server address set (nordalio.server)")
        // trimEnd drops trailing slashes of the base, so exactly one slash stands before the call
        // name.
        val request = HttpRequest.newBuilder(URI.create("${base.trimEnd('/')}/$endpoint"))
            .timeout(Duration.ofSeconds(60))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        // sendAsync does not block the thread; await suspends until the answer, and a connection
        // error or timeout surfaces here as an exception.
        val response = try {
            client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
        } catch (e: Exception) {
            throw Exception("server $base not reachable: ${e.message ?: e.javaClass.simpleName}", e)
        }
        // The body is read even for errors and put into the message, so the server's error text
        // reaches the caller.
        if (response.statusCode() !in 200..299) {
            throw Exception("server answered $endpoint with ${response.statusCode()}: ${response.body()}")
        }
        return response.body()
    }

    /**
     * Inline with a reified type so the payload's serializer is chosen from its static type at
     * each call site.
     */
    private suspend inline fun <reified T> upload(endpoint: String, data: T, cred: TransferCredentials): TransferResult =
        json.decodeFromString(post(endpoint, json.encodeToString(TransferUploadData(cred, data))))

    suspend fun login(data: TransferLoginData): TransferLoginResult =
        json.decodeFromString(post("login", json.encodeToString(data)))

    suspend fun checkLogin(cred: TransferCredentials): TransferLoginResult =
        json.decodeFromString(post("checkLogin", json.encodeToString(cred)))

    suspend fun uploadAccount(account: AccountEntity, cred: TransferCredentials): TransferResult =
        upload("uploadAccount", account, cred)

    suspend fun uploadUser(user: UserEntity, cred: TransferCredentials): TransferResult =
        upload("uploadUser", user, cred)

    /**
     * The entity is copied field by field into TransferTemplateData, with the binary content sent
     * as a Base64 string because JSON has no byte type.
     */
    suspend fun uploadTemplate(template: TemplateEntity, cred: TransferCredentials): TransferResult =
        upload("uploadTemplate", TransferTemplateData(
            id = template.id,
            deleted = template.deleted,
            modified = template.modified,
            type = template.type,
            name = template.name,
            data = Base64.encode(template.content)
        ), cred)

    suspend fun uploadPerson(person: PersonEntity, cred: TransferCredentials): TransferResult =
        upload("uploadPerson", person, cred)

    suspend fun uploadChart(chart: ChartData, cred: TransferCredentials): TransferResult {
        // Pairs each line's curve with its points and appends the load last when there is one; two
        // lines and a load give three pairs.
        val lines = chart.lines.map { it.curve to it.values } + listOfNotNull(chart.load?.let { it.curve to it.values })
        // Curves and points go as two flat lists in that order; a point stays tied to its curve
        // only through its curveid.
        return upload("uploadChart", TransferDiagnosticComplete(
            diagnostic = chart.diagnostic,
            curves = lines.map { it.first },
            points = lines.flatMap { it.second },
            thresholds = chart.thresholds
        ), cred)
    }

    /**
     * Asks for everything changed since the markers in the given account row.
     */
    internal suspend fun downloadModified(account: AccountEntity, cred: TransferCredentials): TransferDownloadResult =
        json.decodeFromString(post("downloadModified", json.encodeToString(TransferUploadData(cred, account))))

    /**
     * Rebuilds a chart from a downloaded diagnostic, as DiagnosticDao.loadChart does from the
     * database. Point ids are dropped so the receiving database numbers them anew, in the order
     * sent.
     */
    fun convertToChart(data: TransferDiagnosticComplete): ChartData {
        val lines = ArrayList<LineData>()
        var load: LoadData? = null
        for (curve in data.curves) {
            // filter keeps the sent order and scans all points for every curve; points whose
            // curveid matches no curve are left out.
            val values = data.points.filter { it.curveid == curve.id }.map { it.copy(id = 0) }
            if (curve.isload) {
                // Should several curves be marked isload, the last one becomes the load.
                load = LoadData(curve = curve, values = values)
            } else {
                lines.add(LineData(curve = curve, values = values))
            }
        }
        return ChartData(diagnostic = data.diagnostic, lines = lines, load = load, thresholds = data.thresholds)
    }
}
