package com.nordalio.model

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.navigation.NavHostController
import com.nordalio.Repository
import com.nordalio.ble.BleHandler
import com.nordalio.database.AppDatabase
import com.nordalio.getPlatform
import com.nordalio.internet.InternetHandler
import com.nordalio.ui.Screen
import org.jetbrains.compose.resources.stringResource
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.version_info

class DiagnosticModel(
    val database: AppDatabase,
    val bleHandler: BleHandler,
    val internetHandler: InternetHandler,
    val navController: NavHostController,
    val repository: Repository,
): ViewModel(), Logger {
    /**
     * Only this model writes the status; the UI gets it read-only through state.
     */
    private val _state: MutableState<DiagnosticStatus> = mutableStateOf(DiagnosticStatus())

    var formatter: Formatter = Formatter()
    var domain: DomainModel = DomainModel()
    var measure: MeasureModel = MeasureModel()
    val state: State<DiagnosticStatus>
        get() = _state

    // Shortens text longer than max to max-3 characters followed by "..."
    fun cutString(text: String, max: Int): String {
        // max must be at least 3, or substring gets a negative end and throws. Example: "abcdefgh"
        // with max 6 gives "abc...", six characters in total.
        return if(text.length > max)
            "${text.substring(0, max-3)}..."
        else
            text
    }

    /**
     * Must be composable because stringResource only resolves inside a composition.
     */
    @Composable
    fun getVersionInfo() : String  {
        val pVersion = getPlatform().versionInfo
        return stringResource(Res.string.version_info, pVersion)
    }

    fun hasScreenActions(currentScreen: Screen): Boolean {
        // Any screen not listed has no actions.
        return when (currentScreen) {
            Screen.Persons -> true
            Screen.PersonDetail -> true
            Screen.Sensors -> true
            Screen.EditSensor -> true
            // Diagram actions are hidden while a measurement runs; reading the state value here
            // makes callers in composition recompose when measureRunning changes.
            Screen.Diagram -> !_state.value.measureRunning
            Screen.LoadDiagram -> true
            Screen.AccountDetail -> true
            Screen.Settings -> true
            else -> false
        }
    }
}
