package com.nordalio.model

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import androidx.lifecycle.ViewModel
import com.nordalio.data.ActionData
import com.nordalio.platform
import com.nordalio.ui.Screen
import org.jetbrains.compose.resources.stringResource
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.edit_data
import nordalio.composeapp.generated.resources.import_idag_csv
import nordalio.composeapp.generated.resources.manual_main_link
import nordalio.composeapp.generated.resources.manual_sensors_link
import nordalio.composeapp.generated.resources.manual_settings_link
import nordalio.composeapp.generated.resources.remove_diagnostic
import nordalio.composeapp.generated.resources.remove_person
import nordalio.composeapp.generated.resources.remove_sensor
import nordalio.composeapp.generated.resources.show_manual

/**
 * Screen actions are built from the model's own state and methods, so each remembered click
 * handler is keyed on this model instance.
 */
class DiagnosticModel : ViewModel(), Logger {
    /**
     * Composables that read this state are recomposed when it changes. The Diagram branch relies
     * on this to refresh its action list.
     */
    val _state: MutableState<DiagnosticStatus> = mutableStateOf(DiagnosticStatus())

    /** Builds the list of actions offered for the given screen. */
    @Composable
    fun getScreenActions(currentScreen: Screen): List<ActionData> = when (currentScreen) {
        Screen.Persons -> {
            // The URI handler and the link can only be read during composition. They are captured
            // here so the click handler does not need composition context.
            val uriHandler = LocalUriHandler.current
            val link = stringResource(Res.string.manual_main_link)
            val action = ActionData(
                text = Res.string.show_manual,
                icon = Icons.Filled.Info,
                onClick = remember(this, uriHandler, link) {
                    {
                        showManual(uriHandler, link)
                    }
                },
            )
            // The manual action always comes first, and the import action follows it only on
            // platforms with a file system.
            buildList {
                add(action)
                // Importing CSV files needs a file system
                if (platform.hasFileSystem()) {
                    // Inside buildList, a plain this would be the list, so the remember key names
                    // the model explicitly.
                    add(
                        ActionData(
                            Res.string.import_idag_csv,
                            icon = Icons.Filled.AddCircle,
                            onClick = remember(this@DiagnosticModel) {
                                { importCsv() }
                            },
                        ),
                    )
                }
            }
        }

        Screen.PersonDetail -> {
            listOf(
                ActionData(
                    Res.string.edit_data,
                    icon = Icons.Filled.Edit,
                    onClick = remember(this) {
                        PersonDetailEdit(this)
                    },
                ),
                ActionData(
                    Res.string.remove_person,
                    icon = Icons.Filled.Delete,
                    onClick = remember(this) {
                        PersonDetailRemove(this)
                    },
                ),
            )
        }

        Screen.Sensors -> {
            val uriHandler = LocalUriHandler.current
            val link = stringResource(Res.string.manual_sensors_link)
            val action = ActionData(
                text = Res.string.show_manual,
                icon = Icons.Filled.Info,
                onClick = remember(this, uriHandler, link) {
                    {
                        showManual(uriHandler, link)
                    }
                },
            )
            listOf(action)
        }
        Screen.EditSensor -> {
            listOf(
                ActionData(
                    Res.string.remove_sensor,
                    icon = Icons.Filled.Delete,
                    onClick = remember(this) {
                        EditSensorRemove(this)
                    },
                ),
            )
        }

        Screen.Diagram -> {
            // No actions are offered while a measurement is running or while chart.isNew() is
            // true, because removal or templates would act on incomplete data.
            if (_state.value.measureRunning || _state.value.chart.isNew()) {
                emptyList()
            } else {
                // Template actions are listed first, and removal is always appended last.
                getTemplateActions() + ActionData(
                    Res.string.remove_diagnostic,
                    icon = Icons.Filled.Delete,
                    onClick = remember(this) {
                        DiagramRemove(this)
                    },
                )
            }
        }

        Screen.LoadDiagram -> getTemplateActions()

        Screen.AccountDetail -> emptyList()

        Screen.Settings -> {
            val uriHandler = LocalUriHandler.current
            val link = stringResource(Res.string.manual_settings_link)
            val action = ActionData(
                text = Res.string.show_manual,
                icon = Icons.Filled.Info,
                onClick = remember(this, uriHandler, link) {
                    {
                        showManual(uriHandler, link)
                    }
                },
            )
            listOf(action)
        }

        else -> emptyList()
    }
}
