package com.nordalio.model

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nordalio.ble.BleHandler
import com.nordalio.data.ActionData
import com.nordalio.data.LoginStatus
import com.nordalio.data.TemplateType
import com.nordalio.database.PersonEntity
import com.nordalio.database.SensorEntity
import com.nordalio.internet.InternetHandler
import com.nordalio.pdf.rememberPdfGenerator
import com.nordalio.ui.Screen
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.resources.stringResource
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.create_pdf
import nordalio.composeapp.generated.resources.pdf

class DiagnosticModel(
    private val bleHandler: BleHandler,
    private val internetHandler: InternetHandler,

) : ViewModel(), Logger {
    private val _state: MutableState<DiagnosticStatus> = mutableStateOf(DiagnosticStatus())
    private var timerJob: Job? = null
    private var simulatorJob: Job? = null
    /**
     * Every format call throws UninitializedPropertyAccessException until this is assigned.
     */
    private lateinit var formatter: Formatter

    @Composable
    fun getTemplateActions(): List<ActionData> {
        val actions = mutableListOf<ActionData>()
        val pdfGenerator = rememberPdfGenerator(this)
        for (entry in _state.value.templates) {
            if (entry.type == TemplateType.PDF_TEMPLATE.value) {
                val ac = {
                    createPdf(pdfGenerator, entry)
                }
                // Keying remember on the entry keeps the same click lambda across recompositions
                // until the template, generator or model changes.
                actions.add(
                    ActionData(
                        onClick = remember(this, pdfGenerator, entry) { ac },
                        title = Res.string.pdf,
                        icon = Icons.Filled.AddCircle,
                        label = entry.name
                    )
                )
            }
        }
        // With no PDF template, a single generic action is offered that passes a null template.
        if (actions.isEmpty()) {
            val ac = {
                createPdf(pdfGenerator, null)
            }
            actions.add(
                ActionData(
                    onClick = remember(this, pdfGenerator) { ac },
                    title = Res.string.create_pdf,
                    icon = Icons.Filled.AddCircle
                )
            )
        }
        return actions
    }

    fun isMenuExpanded(): Boolean {
        return _state.value.menuExpanded

    }

    fun expandMenu(expand: Boolean) {
        _state.value = _state.value.copy(
            menuExpanded = expand
        )
    }

    @Composable
    fun getScreenTitle(currentScreen: Screen): String {
        val custom = when (currentScreen) {
            Screen.PersonDetail -> {
                formatOptionalPersonName(_state.value.persons.current?.person)
            }

            Screen.EditPerson -> {
                formatOptionalPersonName(_state.value.persons.current?.person)
            }

            Screen.EditSensor -> {
                formatOptionalSensorName(_state.value.editSensor)
            }

            Screen.Diagram -> {
                getScreenDiagramTitle()
            }

            Screen.LoadDiagram -> {
                getScreenDiagramTitle()
            }

            Screen.Ranges -> {
                getScreenDiagramTitle()
            }

            else -> {
                null
            }
        }
        // A null custom title, such as when no person is selected, falls back to the screen's
        // resource string.
        return custom ?: stringResource(currentScreen.title)
    }

    fun hasInternetAccess(): Boolean {
        return internetHandler.hasInternetAccess()
    }

    fun shouldAutoUpload(): Boolean {
        // Auto-upload needs both internet access and a successful login check; either failing
        // returns false.
        return when {
            !internetHandler.hasInternetAccess() -> {
                false
            }

            _state.value.login.checkStatus != LoginStatus.Success.value -> {
                false
            }

            else -> true
        }
    }

    fun formatOptionalPersonName(person: PersonEntity?): String? {
        return person?.let { p ->
            formatter.formatPersonName(p)
        }
    }

    fun formatPersonName(person: PersonEntity): String {
        return formatter.formatPersonName(person)

    }

    fun formatDate(date: LocalDate?): String {
        return formatter.formatDate(date)
    }

    fun formatDateTime(ts: Long): String {
        return formatter.formatDateTime(ts)
    }

    fun formatDate(ts: Long): String {
        return formatter.formatDate(ts)
    }

    @Composable
    fun formatOptionalSensorName(sensor: SensorEntity?): String? {
        return sensor?.let { s ->
            formatSensorName(s)
        }
    }

    @Composable
    fun formatSensorName(sensor: SensorEntity): String {
        val type = getSensorTypeText(sensor.type)
        // The sensor type text and name are joined by a single space.
        return "$type ${sensor.name}"
    }

    @Composable
    fun getScreenDiagramTitle(): String? {
        val diagram = _state.value.chart
        val person = formatter.formatPersonName(_state.value.persons.current?.person)
        val type = formatter.getDiagnosticTypeText(diagram.diagnostic.type)
        val date = formatter.formatDate(diagram.diagnostic.creation)
        // The title is always built, in the order type, date, person.
        return "$type $date $person"
    }


    override fun onCleared() {
        super.onCleared()
        // Both loops are cancelled before the BLE handler is closed.
        timerJob?.cancel()
        simulatorJob?.cancel()
        bleHandler.close()
    }


    fun startTimer() {
        // Cancelling first keeps at most one polling loop running at 100 ms intervals, even when
        // startTimer() is called repeatedly.
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (true) {
                delay(100)
                val result = handleTimerInterval()
                if (result) {
                    // Cancelling from inside the loop takes effect at the next delay(), so
                    // handleTimerInterval() is not called again after it returns true.
                    timerJob?.cancel()
                }
            }
        }
    }

    fun stopTimer() {
        timerJob?.cancel()
    }

    fun startSimulator() {
        // Only one simulator loop runs at a time; each call restarts the 500 ms cycle.
        simulatorJob?.cancel()
        simulatorJob = viewModelScope.launch {
            while (true) {
                delay(500)
                handleTimerSimulators()
            }
        }
    }

    fun stopSimulator() {
        simulatorJob?.cancel()
    }

    // Parabolic curve peaking at 700 for percent 20, never below 100
    fun getMoxyBaseValueForPercent(percent: Float): Int {
        // With x = percent / 2 - 10, percent 20 gives 700, percent 0 gives 600 and percent 80
        // gives 700 - 900, clamped to 100; toInt() truncates toward zero.
        val x = (percent / 2) - 10
        return (700 - x * x).toInt().coerceAtLeast(100)
    }


}
