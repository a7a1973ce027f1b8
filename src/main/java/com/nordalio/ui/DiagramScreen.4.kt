package com.nordalio.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.nordalio.model.DiagnosticModel
import com.nordalio.model.DiagnosticStatus
import org.jetbrains.compose.resources.stringResource
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.end_measurement
import nordalio.composeapp.generated.resources.leave_measurement_screen
import nordalio.composeapp.generated.resources.load_collapse_button
import nordalio.composeapp.generated.resources.start
import nordalio.composeapp.generated.resources.type

@Composable
fun AskStopMeasureDialog(viewModel: DiagnosticModel) {
    BaseDialog(title = Res.string.leave_measurement_screen, onDismiss = { viewModel.setAskStopMeasure(false) }) {
        askStopMeasureDialogContent(viewModel = viewModel)
    }
}

@Composable
fun FlowRowScope.DiagramFlowContent(
    state: State<DiagnosticStatus>,
    viewModel: DiagnosticModel
) {
    val chart = state.value.chart

    val lines = chart.lines

    if (state.value.chart.isNew && !state.value.measureRunning) {
        ButtonChip(text = stringResource(Res.string.type), onClick = { viewModel.isDropDownMenuOpen = true })
    }
    // Start needs a chosen type (nonzero), so it appears only after the type chip has been used,
    // on a new chart that is not yet running.
    if (state.value.chart.isNew && state.value.chart.diagnostic.type != 0 && !state.value.measureRunning) {
        ButtonChip(
            text = stringResource(Res.string.start),
            onClick = { viewModel.setMeasureRunning(true) }
        )
    }


    chart.load?.let { load ->
        if (load.countDown.isNotEmpty()) {
            // The countdown chip is shown only while the countdown text is non-empty, and it
            // shares the load chip's click handler.
            LoadCountDownChip(viewModel, load, { viewModel.onLoadClicked(load) })
        }
        LoadChip(viewModel, load, { viewModel.onLoadClicked(load) })
    }

    lines.forEach { line ->
        LineChip(viewModel, line, { viewModel.onLineChipClicked(line) })
    }


    if (state.value.measureRunning) {
        // A null load makes this comparison false, so without a load the collapse button is shown,
        // never the end button; ending is offered only once the load value is back to zero.
        if (chart.load?.currentValue == 0) {
            ButtonChip(
                text = stringResource(Res.string.end_measurement),
                onClick = {
                    viewModel.setMeasureRunning(false)
                }
            )
        } else {
            ButtonChip(
                text = stringResource(Res.string.load_collapse_button),
                onClick = {
                    viewModel.loadCollapse()
                }
            )
        }
    } else if (!state.value.chart.isNew) {
        // Thresholds are offered only for an existing chart when no measurement is running.
        ThresholdClip(viewModel)
    }
}
