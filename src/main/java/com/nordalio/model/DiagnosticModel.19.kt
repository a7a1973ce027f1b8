package com.nordalio.model

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.decodeToImageBitmap
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.nordalio.Repository
import com.nordalio.data.ChartData
import com.nordalio.data.LogData
import com.nordalio.data.TemplateType
import com.nordalio.data.ThresholdType
import com.nordalio.data.TransferCredentials
import com.nordalio.database.LoggingEntity
import com.nordalio.database.PersonEntity
import com.nordalio.database.PointEntity
import com.nordalio.database.TemplateEntity
import com.nordalio.database.ThresholdEntity
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.minus
import kotlinx.datetime.plus

private const val DAY = 86400L  // seconds per day

class DiagnosticModel : ViewModel(), Logger {

    val navController: NavHostController
    val repository: Repository
    private val _state: MutableState<DiagnosticStatus>
    private var formatter: Formatter

    // log a debug message
    override fun log(text: String) {
        // Runs in a coroutine, so a failed save cannot throw back to the caller; it goes to
        // errorHandler.
        viewModelScope.launch { try { repository.saveLogging(text) } catch(e: Throwable) { errorHandler(e, null, false) } }
    }

    // log an exception with debug message
    override fun logException(text: String, exc: Throwable) {
        log("$text: ${getStackTrace(exc, 2048)}")
    }

    // copy text to clipboard
    fun copyToClipboard(clipboard: ClipboardManager, text: String) {
        viewModelScope.launch { clipboard.setText(AnnotatedString(text)) }
    }

    // open alert page with last error
    fun showLastError() {
        // With no stored exception, the LastError page would have nothing to show.
        if (_state.value.exception == null)
            return

        navController.navigate("LastError")
    }

    // open log page with today's logging entries
    fun showLogfile() {
        viewModelScope.launch {
            try {
                val date = repository.getCurrentDate()
                val startTime = repository.getMidnightTimeSec(date)
                val stopTime = startTime + DAY
                val loggings = repository.getLoggings(startTime, stopTime)
                // The logs go into state before navigating, so the Logfile page opens on today's
                // entries. A failure leaves state as it was.
                _state.value = _state.value.copy(exception = null, logs = LogData(date, loggings))
                navController.navigate("Logfile")
            } catch (e: Throwable) {
                errorHandler(e)
            }
        }
    }

    // navigate forward/backward by day on log list
    fun stepLogs(forward: Boolean) {
        viewModelScope.launch {
            try {
                val logs = _state.value.logs
                // Steps one calendar day from the date held in state, and queries the window from
                // that day's midnight.
                val nextDate = if (forward)
                    logs.date.plus(1, DateTimeUnit.DAY)
                else
                    logs.date.minus(1, DateTimeUnit.DAY)

                val startTime = repository.getMidnightTimeSec(nextDate)
                val stopTime = startTime + DAY
                val entries = repository.getLoggings(startTime, stopTime)
                _state.value = _state.value.copy(exception = null, logs = logs.copy(date = nextDate, entries = entries))
            } catch (e: Throwable) {
                errorHandler(e)
            }
        }
    }

    // show details for logging entry
    fun showLogEntry(entry: LoggingEntity) {
        val logs = _state.value.logs
        _state.value = _state.value.copy(exception = null, logs = logs.copy(selected = entry))
        navController.navigate("LogEntry")
    }

    // find template in the cached state by its name and type
    fun getTemplateByNameAndType(name: String, type: Int): TemplateEntity? {
        val entries = _state.value.templates
        // Searches only the cached templates; with duplicates the first match wins.
        val entry = entries.firstOrNull { it.type == type && it.name == name }
        return entry
    }

    // load image template as ImageBitmap, falling back to the repository
    suspend fun loadImage(name: String): ImageBitmap? {
        var template = getTemplateByNameAndType(name, TemplateType.IMAGE.value)
        // Falls back to the repository for the current account when the cache has no match.
        if (template == null) {
            val id = getAccountId()
            template = repository.getTemplate(id, name, TemplateType.IMAGE.value)
        }
        if (template == null)
            return null

        return template.content.decodeToImageBitmap()
    }

    // initialize the formatter's placeholder cache
    @Composable
    fun initPlaceholderCache() {
        formatter.InitCache()
    }

    // return BMI of a person
    fun calculateBMI(person: PersonEntity): Float? {
        // Without both height and weight no BMI can be computed, so null is returned instead of a
        // number.
        if ((person.height == null) || (person.weight == null))
            return null

        val height = person.height.toInt().toFloat() / 1000  // mm -> m
        // Worked example for the height conversion above: 1800 mm becomes 1.8 m, so the divisor is
        // 1.8 * 1.8 = 3.24.
        val weight = person.weight.toInt() / 1000           // g -> kg
        return weight / (height * height)
    }

    // points on hill chart
    fun getFirstLoad(chart: ChartData): PointEntity? =
        chart.load?.values?.firstOrNull()

    fun getLastLoad(chart: ChartData): PointEntity? {
        if (chart.load == null)
            return null

        var lastPoint: PointEntity? = null
        // Zeros in the middle do not stop the scan. Loads 50, 0, 100 give the point with 100.
        chart.load.values.forEach {
            if (it.value > 0)
                lastPoint = it
        }
        return lastPoint  // = last non zero load
    }

    fun getLoadCollapse(chart: ChartData): PointEntity? {
        if (chart.load == null)
            return null

        // Returns the first zero load in list order, or null if the load never reaches zero.
        for (it in chart.load.values)
            if (it.value == 0)
                return it

        return null
    }

    /**
     * The first rise after a positive load is the step; zero loads and drops are skipped. Loads 0,
     * 50, 100 give 50. With no rise the result is null.
     */
    fun getLoadStep(chart: ChartData): Int? {
        if (chart.load == null)
            return null

        var lastLoad: Int = 0
        for (it in chart.load.values) {
            // first increase between positive loads gives the step size
            if (lastLoad > 0) {
                val deltaLoad = it.value - lastLoad
                if (it.value > lastLoad)
                    return deltaLoad    // found increase in power
            }
            lastLoad = it.value
        }
        return null
    }

    // return threshold points
    fun getThreshold(chart: ChartData, type: ThresholdType): ThresholdEntity? =
        chart.thresholds.firstOrNull { it.type == type.value }

    // pack transfer credentials
    fun getTransferCredentials(): TransferCredentials {
        val client = _state.value.client
        val login = _state.value.login
        val hostname = client.id
        val email = login.userid
        val accountId = login.accountid
        val token = login.token
        // The client id is sent as the hostname.
        return TransferCredentials(0, hostname, accountId, email, token)
    }

    // display an article from the manual website
    fun showManual(uriHandler: UriHandler, link: String) {
        // Collapses the menu before the link opens.
        expandMenu(false)
        showUrl("https://manual-site.example/$link", uriHandler)
    }

}
