package com.nordalio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.nordalio.data.LineData
import com.nordalio.data.LoadData
import com.nordalio.model.DiagnosticModel
import org.jetbrains.compose.resources.stringResource
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.disconnected

// Chip content for a line: the curve title, then either a red "disconnected" notice or the line's value.
@Composable
private fun RowScope.LineChipContent(line: LineData, viewModel: DiagnosticModel) {
    Row(
        modifier = Modifier.padding(2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            line.curve.title,
            modifier = Modifier.padding(horizontal = 2.dp),
            style = MaterialTheme.typography.body2
        )
        // Unlike loads, lines have no separate -1 state: -1 and anything lower both count as
        // disconnected, so only values above -1 reach getLineValue.
        if (line.currentValue <= -1) {
            Text(
                stringResource(Res.string.disconnected),
                Modifier.padding(horizontal = 2.dp),
                color = Color.Red,
                style = MaterialTheme.typography.body2
            )
        } else {
            Text(
                viewModel.getLineValue(line),
                modifier = Modifier.padding(horizontal = 2.dp),
                style = MaterialTheme.typography.body2
            )
        }
    }
}

// Chip content for a load: below -1 it is disconnected, exactly -1 shows the sensor type, otherwise the value.
@Composable
private fun RowScope.LoadChipContent(load: LoadData, viewModel: DiagnosticModel) {
    Row(
        modifier = Modifier.padding(2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The comparison is strict so that exactly -1 stays out of the disconnected branch; with
        // <= the sensor-type label at -1 would never show.
        if (load.currentValue < -1) {
            Text(
                stringResource(Res.string.disconnected),
                Modifier.padding(horizontal = 2.dp),
                color = Color.Red,
                style = MaterialTheme.typography.body2
            )
        } else {
            val text = if (load.currentValue == -1) viewModel.getSensorTypeText(load.curve.type)
            else viewModel.getLoadValueText(load,true)
            Text(text, Modifier.padding(horizontal = 2.dp), style = MaterialTheme.typography.body2)
        }
    }
}

@Composable
private fun RowScope.LoadCountDownChipContent(load: LoadData) {
    // The countdown text is shown as given, so unlike the other chips this one has no disconnected
    // state and no inner Row.
    Text(load.countDown, Modifier.padding(2.dp), style = MaterialTheme.typography.body2)
}
