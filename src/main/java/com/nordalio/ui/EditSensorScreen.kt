/*
 * Edits the sensor held in the model's state and asks before removing one; every change goes
 * straight to the model through its setters, and the screen only reads the state back. The name
 * field, the colour swatches and the save button work on state.editSensor, while the removal
 * dialog depends on state.sensorToRemove. Both sit in one Box, so the dialog can show over the
 * form.
 */
package com.nordalio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.nordalio.database.SensorEntity
import com.nordalio.model.DiagnosticModel
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.name
import nordalio.composeapp.generated.resources.no
import nordalio.composeapp.generated.resources.remove_sensor
import nordalio.composeapp.generated.resources.save
import nordalio.composeapp.generated.resources.yes

/**
 * The colours a sensor line can take.
 */
private val sensorColors = listOf(
    Color.Red, Color.Blue, Color(0, 127, 0), Color.Magenta,
    Color(255, 127, 0), Color.Cyan, Color(127, 0, 127), Color.Black
)

@Composable
fun EditSensorScreen(viewModel: DiagnosticModel) {
    val state = viewModel.state.value
    Box(Modifier, Alignment.TopStart) {
        // saveEditSensor clears the sensor before the screen is left.
        val sensor = state.editSensor
        // With no sensor in the state the form is left out, and only the dialog, if any, shows.
        if (sensor != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                MessageText(state.message, Modifier.padding(vertical = 4.dp))
                // The field shows sensor.name from the state, so it only changes once
                // setEditSensorName stores the typed text.
                InputTextField(
                    Res.string.name,
                    sensor.name,
                    onValueChange = viewModel::setEditSensorName,
                    modifier = Modifier.padding(4.dp)
                )
                // FlowRow wraps the swatches onto further lines when the width runs out.
                FlowRow(Modifier.fillMaxWidth().padding(4.dp)) {
                    // Each swatch is a 36dp box with the ring at its edge and 5dp inside it,
                    // leaving a 26dp circle; clickable comes after the inner padding, so only the
                    // circle takes clicks.
                    for (color in sensorColors) {
                        // Both sides go through colorToInt, the stored one after intToColor, so a
                        // swatch matches when the two encode to the same Int.
                        val selected = viewModel.colorToInt(color) == viewModel.colorToInt(viewModel.intToColor(sensor.color))
                        // The chosen colour has a ring around it.
                        Box(
                            Modifier
                                .padding(4.dp)
                                .size(36.dp)
                                .border(3.dp, if (selected) MaterialTheme.colors.primary else Color.Transparent, CircleShape)
                                .padding(5.dp)
                                .background(color, CircleShape)
                                .clickable { viewModel.setEditSensorColor(color) }
                        )
                    }
                }
                // Saving is handed over entirely to saveEditSensor.
                ClickButton(
                    Res.string.save,
                    viewModel::saveEditSensor,
                    Modifier.padding(4.dp),
                    icon = Icons.AutoMirrored.Filled.Send
                )
            }
        }
        val data = state.sensorToRemove
        if (data != null) {
            RemoveSensorDialog(viewModel, data)
        }
    }
}

@Composable
fun RemoveSensorDialog(viewModel: DiagnosticModel, data: SensorEntity) {
    // One lambda serves both dismissal and the No button.
    val cancel = { viewModel.cancelRemoveSensor() }
    BaseDialog(Res.string.remove_sensor, cancel) {
        Text(viewModel.formatSensorName(data), Modifier.padding(8.dp), fontWeight = FontWeight.Bold)
        // okHighlighted false gives two outlined buttons, with No in the cancel slot; the dialog
        // stays on screen until the model clears sensorToRemove.
        OkCancel(Res.string.no, null, cancel,
            Res.string.yes, null, false,
            onOk = { viewModel.removeSensor(data) })
    }
}
