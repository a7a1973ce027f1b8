/*
 * Shows the load diagram: the state's message, then a wrapping row of chips with one per load
 * curve in the chart plus a "+" chip, then a canvas that fills the rest of the screen. The canvas
 * hands drawing to DrawScopeContext.drawDiagram, giving it the model, the chart, the model's
 * formatter and the settings from getDiagramSettings. Each chip removes its curve through the
 * model, and "+" calls startAddLoadCurve. Everything shown comes from the state and changes only
 * through these model calls.
 */
package com.nordalio.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Chip
import androidx.compose.material.ChipDefaults
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.nordalio.data.LoadCurve
import com.nordalio.model.DiagnosticModel

/**
 * Takes the curves for the chips and for the diagram from the same chart object, so the chips and
 * the drawn curves come from one state value.
 */
@Composable
fun LoadDiagramScreen(viewModel: DiagnosticModel) {
    val state = viewModel.state.value
    val chart = state.chart
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            MessageText(state.message, Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                for (curve in chart.loadCurves) {
                    LoadCurveChip(viewModel, curve)
                }
                // Added after the loop, so it always comes last, and it also shows when the chart
                // has no curves.
                ButtonChip("+") { viewModel.startAddLoadCurve() }
            }
            val textMeasurer = rememberTextMeasurer()
            val backgroundColor = MaterialTheme.colors.background
            val settings = viewModel.getDiagramSettings(false)
            // Runs on every composition, before the Canvas draw block below uses the same
            // formatter.
            viewModel.formatter.initCache()
            Canvas(Modifier.fillMaxSize().background(backgroundColor)) {
                // Starting at Offset(0, 0) with the canvas size, the diagram covers the whole
                // canvas; 4.dp becomes pixels here because toPx needs the DrawScope's density.
                DrawScopeContext(this, textMeasurer, settings, backgroundColor).drawDiagram(
                    false,
                    viewModel,
                    chart,
                    viewModel.formatter,
                    Offset(0f, 0f),
                    size,
                    4.dp.toPx()
                )
            }
        }
    }
}

/**
 * One load curve in its colour; tapping it takes the curve off the diagram.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun LoadCurveChip(viewModel: DiagnosticModel, curve: LoadCurve) {
    val color = viewModel.intToColor(curve.color)
    // As in the diagram's legend: without a title the sensor's short name, with displayType the
    // short name before the title.
    var text = curve.title
    // Example: an empty title gives only the short name; the title "Left" with displayType set
    // gives the short name, a space, then "Left".
    if (text.isEmpty()) text = viewModel.getSensorTypeShort(curve.type)
    else if (curve.displayType) text = "${viewModel.getSensorTypeShort(curve.type)} $text"
    // Border and text use the curve's colour, while the fill uses the theme background so the chip
    // matches the canvas behind the diagram.
    Chip(
        onClick = { viewModel.removeLoadCurve(curve) },
        modifier = Modifier.padding(end = 2.dp),
        border = BorderStroke(ChipDefaults.OutlinedBorderSize, color),
        colors = ChipDefaults.chipColors(
            backgroundColor = MaterialTheme.colors.background,
            contentColor = color
        )
    ) {
        Text(text, Modifier.padding(horizontal = 2.dp), style = MaterialTheme.typography.body2)
        // The close icon has no contentDescription, so only the text speaks for the chip; its size
        // matches a chip's leading icon.
        Icon(Icons.Filled.Close, contentDescription = null, Modifier.size(ChipDefaults.LeadingIconSize))
    }
}
