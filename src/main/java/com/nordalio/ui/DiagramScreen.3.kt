package com.nordalio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.rememberTextMeasurer
import com.nordalio.database.DiagnosticEntity
import com.nordalio.model.DiagnosticModel
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.remove_diagnostic
import nordalio.composeapp.generated.resources.type_selection

@Composable
fun Chart(viewModel: DiagnosticModel, accentColor: Color) {
    val status = viewModel.state.value
    val measureInProgress =
        status.measureRunning
    // This is passed to drawChart and is also a remember key, so when it switches the chart gets a
    // new draw lambda.
    val allowUpdates = measureInProgress || status.chart.isNew()
    val textMeasurer = rememberTextMeasurer()
    val backgroundColor = MaterialTheme.colors.background
    val settings = viewModel.getDiagramSettings(false)
    viewModel.formatter.InitCache()
    // The draw lambda is remembered with every value drawChart receives, so it is rebuilt only
    // when one of them changes. A new argument for drawChart must also be added to these keys, or
    // the old value keeps being drawn.
    Canvas(
        modifier = Modifier.fillMaxSize()
            .background(backgroundColor)
            // Tapping or dragging moves the chart cursor to the pointer's x position
            .pointerInput(Unit) {
                // Both handlers are keyed on Unit, so they are not restarted when Chart
                // recomposes.
                detectTapGestures { viewModel.chartPosition = it.x }
            }
            .pointerInput(Unit) {
                // This uses the absolute pointer x rather than the drag delta, so the cursor stays
                // under the finger.
                detectDragGestures { change, _ -> viewModel.chartPosition = change.position.x }
            },
        onDraw = remember<DrawScope.() -> Unit>(
            textMeasurer,
            settings,
            backgroundColor,
            viewModel,
            status.chart,
            allowUpdates,
            measureInProgress,
            accentColor
        ) {
            {
                drawChart(
                    textMeasurer,
                    settings,
                    backgroundColor,
                    viewModel,
                    status.chart,
                    allowUpdates,
                    measureInProgress,
                    accentColor
                )
            }
        }
    )
}

@Composable
fun LoadTypeDialog(viewModel: DiagnosticModel, loadEdit: String) {
    // Remembering the bound reference keeps one callback instance per viewModel, so recomposition
    // does not hand BaseDialog a new lambda.
    BaseDialog(
        viewModel.loadTypeStringResource,
        remember(viewModel) { viewModel::cancelLoadEdit }
    ) { LoadTypeDialog_1(viewModel, loadEdit) }
}

@Composable
fun TypeDialog(viewModel: DiagnosticModel) {
    BaseDialog(
        Res.string.type_selection,
        remember(viewModel) { viewModel::cancelTypeEdit }
    ) { TypeDialog_1(viewModel) }
}

@Composable
fun RemoveDiagnosticDialog(viewModel: DiagnosticModel, data: DiagnosticEntity) {
    BaseDialog(
        Res.string.remove_diagnostic,
        remember(viewModel) { { viewModel.cancelRemoveDiagnostic() } }
    ) { RemoveDiagnosticDialog_1(viewModel, data) }
}
