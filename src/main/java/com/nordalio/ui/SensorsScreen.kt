/*
 * Shows sensors and the device search on one scrolling page. The message comes first, then the
 * stored sensors from getStoredSensors(), each with a checkbox, a colour dot, a name that opens
 * the sensor for editing, and its live value or a disconnected label. Below them are the search
 * button, a progress line while state.searching is true, and the found devices from state.devices,
 * each with an add button. The screen only reads the state and calls the model: startSearchDevices
 * begins a search, and addSensor hands over a found device. Plain loops inside the scroll
 * container compose all rows at once, with no lazy list.
 */
package com.nordalio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Checkbox
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nordalio.data.SensorData
import com.nordalio.database.SensorEntity
import com.nordalio.model.DiagnosticModel
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.ble_scan
import nordalio.composeapp.generated.resources.disconnected
import nordalio.composeapp.generated.resources.search_devices
import org.jetbrains.compose.resources.stringResource

/**
 * The whole page scrolls together, so with many sensors the search button and devices move down
 * out of view.
 */
@Composable
fun SensorsScreen(viewModel: DiagnosticModel) {
    val state = viewModel.state.value
    ScreenVerticalScrollable {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            MessageText(state.message, Modifier.padding(vertical = 4.dp))
            // The stored sensors; for the test account the simulators.
            for (sensor in viewModel.getStoredSensors()) {
                SensorListEntry(viewModel, sensor)
            }
            // Device search: only with a Bluetooth feature, and not while a search runs.
            ClickButton(
                Res.string.search_devices,
                { viewModel.startSearchDevices(null) },
                Modifier.padding(vertical = 8.dp),
                icon = Icons.Filled.Search,
                enabled = viewModel.hasBleFeature() && !state.searching
            )
            // An indeterminate bar while searching; it shows as long as state.searching is true,
            // which is also when the button is disabled.
            if (state.searching) {
                Text(stringResource(Res.string.ble_scan), style = MaterialTheme.typography.body2)
                LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 4.dp))
            }
            // Found devices are listed after the button in the order of state.devices; the list
            // may be empty before or during a search.
            for (device in state.devices) {
                DeviceListEntry(viewModel, device)
            }
        }
    }
}

@Composable
fun SensorListEntry(viewModel: DiagnosticModel, sensor: SensorData) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox shows entity.selected from the state, so a tap only sticks if
        // setSensorSelected changes what this state holds.
        Checkbox(
            checked = sensor.entity.selected,
            onCheckedChange = { viewModel.setSensorSelected(sensor, it) }
        )
        // A 16 dp circle in the sensor's colour, converted with the same intToColor used for the
        // load curve chips.
        Box(
            Modifier
                .padding(horizontal = 6.dp)
                .size(16.dp)
                .background(viewModel.intToColor(sensor.entity.color), CircleShape)
        )
        // Tapping the name opens the sensor for editing.
        Text(
            viewModel.formatSensorName(sensor.entity),
            Modifier
                .weight(0.6f)
                .clickable { viewModel.startEditSensor(sensor.entity) }
                .padding(8.dp)
        )
        // getSensorValue is called only for connected sensors; otherwise the disconnected text
        // stands in the same 0.4 share of the width.
        Text(
            if (sensor.connected) viewModel.getSensorValue(sensor) else stringResource(Res.string.disconnected),
            Modifier.weight(0.4f),
            style = MaterialTheme.typography.body2
        )
    }
}

@Composable
fun DeviceListEntry(viewModel: DiagnosticModel, device: SensorEntity) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Type text, then a space, then the device name as the scan found it; an empty name leaves
        // just the type text and the space.
        Text(
            "${viewModel.getSensorTypeText(device.type)} ${device.name}",
            Modifier.weight(1f).padding(8.dp)
        )
        // Hands the scanned entity to the model as it is; whether it then shows among the stored
        // sensors depends on what getStoredSensors returns.
        IconButton(onClick = { viewModel.addSensor(device) }) {
            Icon(Icons.Filled.Add, contentDescription = "", tint = MaterialTheme.colors.primary)
        }
    }
}
