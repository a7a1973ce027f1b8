package com.nordalio.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Chip
import androidx.compose.material.ChipDefaults
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.nordalio.data.LineData
import com.nordalio.model.DiagnosticModel

@Composable
fun DiagramScreen(viewModel: DiagnosticModel) {
    val state by viewModel.state
    val posLineColor = Color(72, 0, 255)

    Box(
        modifier = Modifier.fillMaxSize()
    ){
        Column(
            Modifier
                .fillMaxSize()
        ) {
            MessageText(state.message, Modifier.padding(vertical = 4.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                diagramScreenChips(state, viewModel, this)
            }
            Chart(viewModel, posLineColor)
        }
        // These dialogs come after the Column inside the Box, so they draw on top of the message,
        // chips and chart.
        val askStopMeasure = state.askStopMeasure
        val typeEdit = state.typeEdit
        val diagnosticToRemove = state.persons.diagnosticToRemove
        val loadEdit = state.loadEdit
        // Only one dialog shows at a time, and this order decides which wins: the stop-measure
        // question hides any pending type, load or remove dialog until it is answered.
        if (askStopMeasure){
            AskStopMeasureDialog(viewModel)
        }else if (typeEdit != null){
            TypeDialog(viewModel)
        }else if (loadEdit != null){
            LoadTypeDialog(viewModel, loadEdit)
        }else if (diagnosticToRemove != null){
            RemoveDiagnosticDialog(viewModel, diagnosticToRemove)
        }
    }
}

/**
 * Material's Chip is experimental and needs this opt-in to compile.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun LineChip(viewModel: DiagnosticModel, line: LineData, onClick: () -> Unit) {
    // The border and content both use the curve's own color, so each chip matches its line in the
    // chart.
    val color = viewModel.intToColor(line.curve.color)
    Chip(
        onClick = onClick,
        modifier = Modifier.padding(end = 2.dp),
        border = BorderStroke(ChipDefaults.outlinedBorderSize, color),
        colors = ChipDefaults.chipColors(
            MaterialTheme.colors.background,
            color
        )
    ) {
        lineChipContent(line, viewModel, this)
    }
}
