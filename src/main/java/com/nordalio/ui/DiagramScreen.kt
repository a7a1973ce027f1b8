/*
 * Builds the diagnostic measurement screen from the view model's state: a message line, a wrapping
 * row of chips, a full-size chart canvas, and at most one dialog on top. Every composable reads
 * the DiagnosticModel's state and sends each user action (chip taps, chart taps and drags, dialog
 * buttons, menu items) back to the view model as a method call, so all changes return through the
 * state. The chart is drawn by a remembered draw lambda that lays out the diagram through
 * DrawScopeContext. It then reports the ruler positions and time factor it used to the view model
 * with setDiagramPositions. While no measurement runs, the same draw marks the chart position with
 * a vertical line and a time label.
 */
package com.nordalio.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.Button
import androidx.compose.material.Chip
import androidx.compose.material.ChipDefaults
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ExposedDropdownMenuBox
import androidx.compose.material.ExposedDropdownMenuBoxScope
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.nordalio.data.ChartData
import com.nordalio.data.DiagnosticType
import com.nordalio.data.DiagramPositions
import com.nordalio.data.LineData
import com.nordalio.data.LoadData
import com.nordalio.database.DiagnosticEntity
import com.nordalio.model.DiagnosticModel
import com.nordalio.model.DiagnosticStatus
import org.jetbrains.compose.resources.stringResource
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.ask_remove_diagnostic
import nordalio.composeapp.generated.resources.ask_stop_measure
import nordalio.composeapp.generated.resources.clear_button
import nordalio.composeapp.generated.resources.close_dialog
import nordalio.composeapp.generated.resources.continue_measurement
import nordalio.composeapp.generated.resources.disconnected
import nordalio.composeapp.generated.resources.end_measurement
import nordalio.composeapp.generated.resources.leave_measurement_screen
import nordalio.composeapp.generated.resources.load_collapse_button
import nordalio.composeapp.generated.resources.no
import nordalio.composeapp.generated.resources.ok
import nordalio.composeapp.generated.resources.remove_diagnostic
import nordalio.composeapp.generated.resources.start
import nordalio.composeapp.generated.resources.stop_measurement
import nordalio.composeapp.generated.resources.type
import nordalio.composeapp.generated.resources.type_selection
import nordalio.composeapp.generated.resources.yes

@Composable
fun DiagramScreen(viewModel: DiagnosticModel) {
    // Delegated read of the view model's State, so reading any of its fields here makes
    // DiagramScreen recompose when the state changes.
    val state by viewModel.state
    // Accent color handed to Chart, where the position line and its time label are drawn in it.
    val posLineColor = Color(72, 0, 255)

    // The column holds the screen content; the dialog chosen below is composed after it as the
    // Box's second child.
    Box(
        modifier = Modifier.fillMaxSize()
    ){
        Column(
            Modifier
                .fillMaxSize()
        ) {
            MessageText(state.message, Modifier.padding(vertical = 4.dp))
            // Chips wrap onto extra rows when they don't fit the width, and each row is centered.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                // Gets the State object itself, not its value, and reads state.value inside.
                DiagramFlowContent(viewModel.state, viewModel)
            }
            // Comes last in the column and fills the remaining space with the chart canvas.
            Chart(viewModel, posLineColor)
        }
        val askStopMeasure = state.askStopMeasure
        val typeEdit = state.typeEdit
        val diagnosticToRemove = state.persons.diagnosticToRemove
        val loadEdit = state.loadEdit
        // Only one dialog is shown at a time, chosen in this order: the stop question, then type
        // editing, then load editing, then removal. For example, when both typeEdit and
        // diagnosticToRemove are set, only TypeDialog appears until typeEdit is cleared.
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

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun LineChip(viewModel: DiagnosticModel, line: LineData, onClick: () -> Unit) {
    // Border and text use the curve's color, converted from its int by the view model; the
    // background stays the theme background.
    val color = viewModel.intToColor(line.curve.color)
    Chip(
        onClick = onClick,
        modifier = Modifier.padding(end = 2.dp),
        border = BorderStroke(ChipDefaults.OutlinedBorderSize, color),
        colors = ChipDefaults.chipColors(
            MaterialTheme.colors.background,
            color
        )
    ) {
        // A tap goes to onClick, which DiagramFlowContent binds to onLineChipClicked for this
        // line.
        LineChipContent(line, viewModel)
    }
}


@OptIn(ExperimentalMaterialApi::class)
@Composable
fun LoadChip(viewModel: DiagnosticModel, load: LoadData, onClick: () -> Unit) {
    // Outlined like LineChip: curve color for border and text on the theme background.
    val color = viewModel.intToColor(load.curve.color)
    Chip(
        onClick = onClick,
        modifier = Modifier.padding(0.dp,0.dp,2.dp,0.dp),
        border = BorderStroke(ChipDefaults.OutlinedBorderSize, color),
        colors = ChipDefaults.chipColors(
            backgroundColor = MaterialTheme.colors.background,
            contentColor = color,
        ),
    ) { LoadChipContent(load, viewModel) }
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun LoadCountDownChip(viewModel: DiagnosticModel, load: LoadData, onClick: () -> Unit) {
    // Colors are inverted compared with LoadChip: filled with the curve color and the text in the
    // background color, which sets the countdown apart from the load chip beside it.
    val color = viewModel.intToColor(load.curve.color)
    Chip(
        onClick = onClick,
        modifier = Modifier.padding(0.dp,0.dp,2.dp,0.dp),
        border = BorderStroke(ChipDefaults.OutlinedBorderSize, color),
        colors = ChipDefaults.chipColors(
            backgroundColor = color,
            contentColor = MaterialTheme.colors.background,
        ))
        { LoadCountDownChipContent(load) }
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ButtonChip(text: String, onClick: () -> Unit) {
    // Filled with the theme's primary color; DiagramFlowContent uses it for the Type, Start, end
    // and collapse actions.
    Chip(
        onClick = onClick,
        modifier = Modifier.padding(0.dp,0.dp,2.dp,0.dp),
        enabled = true,
        border = BorderStroke(ChipDefaults.OutlinedBorderSize, MaterialTheme.colors.primary),
        colors = ChipDefaults.chipColors(
            backgroundColor = MaterialTheme.colors.primary,
            contentColor = MaterialTheme.colors.onPrimary,
        ))
        { ButtonChipContent(text, this) }
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ThresholdClip(viewModel: DiagnosticModel) {
    // Read from state.value during composition, so the chip recomposes when the dropdown flag
    // changes.
    val expanded = viewModel.state.value.thresholdDropdownExpanded
    // Evaluated once per composition and passed down; it decides both what a chip tap does and
    // whether threshold items are listed.
    val hasChartPosition = viewModel.hasValidChartPosition()
    // Whatever value the menu box asks for, this callback only collapses the dropdown; opening
    // happens through the chip's own click in ThresholdClipMenu.
    val onExpandedChange = remember(viewModel) {
        { it: Boolean -> ThresholdClipDismiss(viewModel, it) }
    }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = onExpandedChange,
    )
    { ThresholdClipMenu(hasChartPosition, viewModel, expanded, this) }
}


@Composable
fun Chart(viewModel: DiagnosticModel, accentColor: Color) {
    // Snapshot of the state for this composition; its chart and flags feed both the remember keys
    // and the draw call.
    val status = viewModel.state.value
    val measureInProgress =
        status.measureRunning
    // This is passed to drawChartContent and is also a remember key, so when it switches the chart
    // gets a new draw lambda.
    val allowUpdates = measureInProgress || status.chart.isNew()
    // Remembered by Compose, so the same measurer is reused across recompositions and does not
    // change the draw lambda's keys.
    val textMeasurer = rememberTextMeasurer()
    val backgroundColor = MaterialTheme.colors.background
    // Fetched on each recomposition; the settings are a remember key below, so a value not equal
    // to the previous one rebuilds the draw lambda.
    val settings = viewModel.getDiagramSettings(false)
    // Called on every recomposition, which comes before the draw lambda reads the formatter
    // through drawChartContent.
    viewModel.formatter.initCache()
    // The draw lambda is remembered with every value drawChartContent receives, so it is rebuilt
    // only when one of them changes. A new argument for drawChartContent must also be added to
    // these keys, or the old value keeps being drawn.
    Canvas(
        modifier = Modifier.fillMaxSize()
            .background(backgroundColor)
            // Tapping or dragging moves the chart cursor to the pointer's x position
            .pointerInput(Unit) {
                // Only the x coordinate is used, so a tap anywhere in a column selects the same
                // position. The pointerInput key is Unit, so these detectors live as long as the
                // composable and keep the viewModel captured in the first composition.
                detectTapGestures { viewModel.setChartPosition(it.x) }
            }
            .pointerInput(Unit) {
                // Each drag event reports the pointer's current position, so the cursor follows
                // the finger; the drag amount is ignored.
                detectDragGestures { change, _ -> viewModel.setChartPosition(change.position.x) }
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
                // Runs inside the DrawScope on each draw of the canvas; the scope is passed on
                // explicitly as the last argument.
                drawChartContent(
                    textMeasurer,
                    settings,
                    backgroundColor,
                    viewModel,
                    status.chart,
                    allowUpdates,
                    measureInProgress,
                    accentColor,
                    this
                )
            }
        }
    )
}

@Composable
fun LoadTypeDialog(viewModel: DiagnosticModel, loadEdit: String) {
    // The title resource comes from the view model; dismissing the dialog cancels the load edit,
    // the same as its close button.
    BaseDialog(
        viewModel.getLoadTypeStringResource(),
        remember(viewModel) { viewModel::cancelLoadEdit }
    ) { loadTypeDialogContent(viewModel, loadEdit) }
}

@Composable
fun TypeDialog(viewModel: DiagnosticModel) {
    // Dismissing cancels type editing; the callback is remembered per viewModel so the same
    // function object reaches BaseDialog on each recomposition.
    BaseDialog(
        Res.string.type_selection,
        remember(viewModel) { viewModel::cancelTypeEdit }
    ) { typeDialogContent(viewModel) }
}

@Composable
fun RemoveDiagnosticDialog(viewModel: DiagnosticModel, data: DiagnosticEntity) {
    // Dismissing and the No button both call cancelRemoveDiagnostic; only Yes removes the entry.
    BaseDialog(
        Res.string.remove_diagnostic,
        remember(viewModel) { { viewModel.cancelRemoveDiagnostic() } }
    ) {
        Text(
            text = stringResource(Res.string.ask_remove_diagnostic),
            modifier = Modifier.padding(8.dp),
            fontWeight = FontWeight.Bold
        )
        // Identifies the entry by its type text followed by the formatted creation time in
        // parentheses.
        Text(
            text = viewModel.getDiagnosticTypeText(data.type) + " (" + viewModel.formatDateTime(data.creation) + ")",
            modifier = Modifier.padding(8.dp)
        )
        // Yes passes the same entity that DiagramScreen took from
        // state.persons.diagnosticToRemove.
        OkCancel(
            cancelText = Res.string.no,
            onCancel = { viewModel.cancelRemoveDiagnostic() },
            okText = Res.string.yes,
            onOk = { viewModel.removeDiagnostic(data) }
        )
    }
}


@Composable
fun AskStopMeasureDialog(viewModel: DiagnosticModel) {
    // Dismissing the dialog counts as continuing: it only clears the ask flag, while stopping
    // needs the explicit button.
    BaseDialog(title = Res.string.leave_measurement_screen, onDismiss = { viewModel.setAskStopMeasure(false) }) {
        Text(
            text = stringResource(Res.string.ask_stop_measure),
            modifier = Modifier.padding(8.dp),
            fontWeight = FontWeight.Bold
        )
        OkCancel(
            cancelText = Res.string.continue_measurement,
            onCancel = { viewModel.setAskStopMeasure(false) },
            okText = Res.string.stop_measurement,
            onOk = { viewModel.onStopMeasure() }
        )
    }
}

@Composable
fun FlowRowScope.DiagramFlowContent(
    state: State<DiagnosticStatus>,
    viewModel: DiagnosticModel
) {
    // Chips are composed in a fixed order: setup buttons, load countdown and load, line values,
    // then the running or threshold action.
    val chart = state.value.chart

    val lines = chart.lines

    // The Type chip appears only for a new chart while no measurement runs.
    if (state.value.chart.isNew() && !state.value.measureRunning) {
        ButtonChip(text = stringResource(Res.string.type), onClick = { viewModel.startSetType() })
    }
    // Start also needs a diagnostic type other than 0, so a new chart whose type is still 0 shows
    // only the Type chip.
    if (state.value.chart.isNew() && state.value.chart.diagnostic.type != 0 && !state.value.measureRunning) {
        ButtonChip(
            text = stringResource(Res.string.start),
            onClick = { viewModel.onStartMeasure() }
        )
    }


    // No load chips at all when the chart has no load.
    chart.load?.let { load ->
        if (load.countDown.isNotEmpty()) {
            LoadCountDownChip(viewModel, load, { viewModel.onLoadClicked(load) })
        }
        LoadChip(viewModel, load, { viewModel.onLoadClicked(load) })
    }

    // One chip per line in list order; an empty list adds none.
    lines.forEach { line ->
        LineChip(viewModel, line, { viewModel.onLineChipClicked(line) })
    }


    if (state.value.measureRunning) {
        // While running, a load value of exactly 0 offers ending the measurement; any other value,
        // or no load at all since null is not 0, offers the collapse button. E.g. currentValue 0
        // shows end, currentValue 120 shows collapse.
        if (chart.load?.currentValue == 0) {
            ButtonChip(
                text = stringResource(Res.string.end_measurement),
                onClick = {
                    viewModel.onStopMeasure()
                }
            )
        } else {
            ButtonChip(
                text = stringResource(Res.string.load_collapse_button),
                onClick = {
                    viewModel.onLoadCollapse()
                }
            )
        }
    } else if (!state.value.chart.isNew()) {
        // Outside a measurement the threshold chip appears only for a chart that is not new, so a
        // fresh chart shows no threshold menu.
        ThresholdClip(viewModel)
    }
}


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
        // Any value of -1 or lower is shown as disconnected, so only values above -1 reach
        // getLineValue.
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
        if (load.currentValue < -1) {
            Text(
                stringResource(Res.string.disconnected),
                Modifier.padding(horizontal = 2.dp),
                color = Color.Red,
                style = MaterialTheme.typography.body2
            )
        } else {
            // E.g. -1 shows the curve's sensor type text, -2 was already caught as disconnected
            // above, and 0 goes to getLoadValueText.
            val text = if (load.currentValue == -1) viewModel.getSensorTypeText(load.curve.type)
            else viewModel.getLoadValueText(load,true)
            Text(text, Modifier.padding(horizontal = 2.dp), style = MaterialTheme.typography.body2)
        }
    }
}

@Composable
private fun RowScope.LoadCountDownChipContent(load: LoadData) {
    // Shows the countdown text exactly as the load holds it, with no formatting here.
    Text(load.countDown, Modifier.padding(2.dp), style = MaterialTheme.typography.body2)
}


/**
 * Content of a ButtonChip: the text in a row with a little padding
 */
@ExperimentalMaterialApi
@Composable
private fun ButtonChipContent(text: String, chipScope: RowScope) {
    Row(
            modifier = Modifier.padding(2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
    ) {
        Text(
                text = text,
                style = MaterialTheme.typography.body2,
                modifier = Modifier.padding(horizontal = 2.dp)
        )
    }
}

@ExperimentalMaterialApi
private fun ThresholdClipDismiss(viewModel: DiagnosticModel, it: Boolean) {
    // The requested state in it is not used; every call collapses the dropdown.
    viewModel.expandThresholdDropdown(false)
}

/**
 * Threshold chip and its dropdown menu; without a position on the chart, the chip shows the ranges
 */
@ExperimentalMaterialApi
@Composable
private fun ThresholdClipMenu(
        hasChartPosition: Boolean,
        viewModel: DiagnosticModel,
        expanded: Boolean,
        scope: ExposedDropdownMenuBoxScope
) {
    Chip(
            onClick = {
                if (hasChartPosition) {
                    // Toggles using the expanded value read in this composition, so a tap on an
                    // open menu closes it.
                    viewModel.expandThresholdDropdown(!expanded)
                } else {
                    viewModel.onShowRanges()
                }
            }, modifier = Modifier.padding(end = 2.dp),
            border = BorderStroke(ChipDefaults.OutlinedBorderSize, MaterialTheme.colors.primary),
            colors = ChipDefaults.chipColors(
                    MaterialTheme.colors.primary,
                    contentColor = MaterialTheme.colors.onPrimary
            )
    ) {
        // Icon only, with no content description, so the chip carries no text.
        Icon(
                painter = rememberVectorPainter(Icons.Outlined.ContentPaste),
                contentDescription = null,
                modifier = Modifier.size(ChipDefaults.LeadingIconSize)
        )
    }
    // The expanded flag comes from the state; an outside tap or back dismissal sets it to false
    // through the view model.
    scope.ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = {
                viewModel.expandThresholdDropdown(false)
            },
            // wider than the chip it hangs from, so the item texts don't wrap
            modifier = Modifier.widthIn(min = 160.dp),
    ) {
        // Threshold type items are listed only with a chart position; without one the menu holds
        // just the reset item.
        if (hasChartPosition) {
            viewModel.getThresholdTypesForDropdown().forEach { thresholdType ->
                DropdownMenuItem(
                        onClick = {
                            viewModel.readCurrentToThreshold(thresholdType)
                        }) {
                    // The label is the shortcut text for the type's value.
                    Text(viewModel.getThresholdTypeShortcutText(thresholdType.value))
                }
            }
        }

        // Listed in every case, as the last item.
        DropdownMenuItem(
                onClick = viewModel::resetThresholds
        ) {
            Text("Réinitialiser")
        }
    }

}


private fun drawChartContent(
    textMeasurer: TextMeasurer,
    settings: DiagramSettings,
    backgroundColor: Color,
    viewModel :DiagnosticModel, chart:ChartData, allowUpdates:Boolean, running:Boolean, textColor:Color,
    scope: DrawScope
) {
    // 4 dp in pixels for the current density, used as the inset of the diagram and of the position
    // marker.
    val pad = with(scope) { 4.dp.toPx() }
    // Width in pixels of the position line.
    val posLineStroke = 3.0f

    // The context wraps the draw scope; after drawDiagram it holds the ruler x positions, the top
    // and bottom y positions and the time factor used below.
    val ctx = DrawScopeContext(scope, textMeasurer, settings, backgroundColor)
    // Draws the whole diagram from the canvas origin over the full canvas size, passing
    // allowUpdates on.
    ctx.drawDiagram(
        true,
        viewModel,
        chart,
        viewModel.formatter,
        Offset(0F,0F),
        scope.size,
        pad,
        false,
        allowUpdates)

    // Reports this draw's ruler positions and time factor to the view model on every draw, so they
    // follow the latest canvas size; it runs before the marker is drawn.
    viewModel.setDiagramPositions(DiagramPositions(
        ctx.leftRulerXPosition,
        ctx.rightRulerXPosition,
        ctx.factorOfTime
    ))

    // While stopped, mark the current chart position with a vertical line and its time label
    if (!running) {
        if (!chart.isNew()) {
            // Maps the chart time to pixels from the left ruler. E.g. left ruler 40, factorOfTime
            // 2, timePositionDsec 300 and durationUnit 10 give 40 + 2 * 300 / 10 = 100.
            val xPos = ctx.leftRulerXPosition + ctx.factorOfTime * chart.timePositionDsec / chart.durationUnit
            // Positions outside the rulers draw no marker, so a time beyond the plotted range
            // leaves the chart unmarked.
            if ((xPos>=ctx.leftRulerXPosition) && (xPos<=ctx.rightRulerXPosition)) {
                val text = viewModel.formatChartPositionsTime()
                // Measured once so the backing rectangle and the text share the same size.
                val m = textMeasurer.measure(AnnotatedString(text))
                // The line spans the diagram height, inset by pad at top and bottom.
                val start = Offset(xPos, ctx.topYPosition + pad)
                val end = Offset(xPos, ctx.bottomYPosition - pad)
                scope.drawLine(
                    color = textColor,
                    start = start, end = end, strokeWidth = posLineStroke
                )
                // Background-colored rectangle under the label, drawn after the line and pad to
                // its right, so curves behind it don't cross the text.
                scope.drawRect(
                    color = backgroundColor,
                    topLeft = Offset(xPos + pad, ctx.topYPosition + pad),
                    size = m.size.toSize()
                )
                // Same top-left as the rectangle, so the text lies exactly over it.
                scope.drawText(
                    textLayoutResult = m,
                    color = textColor,
                    topLeft = Offset(xPos + pad, ctx.topYPosition + pad),
                )
            }
        }
    }
}


@Composable
private fun loadTypeDialogContent(viewModel: DiagnosticModel,loadEdit:String) {
    // Row of the value field (weight 0.3) and the clear button (weight 0.7).
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center){
        // Each keystroke goes straight to setLoadEditValue; the shown text is the loadEdit string
        // from the state, and Done does nothing.
        NumberTextField(labelStringResource = viewModel.getLoadUnitStringResource(), text = loadEdit,
            onValueChange = {loadTypeValueChanged(viewModel, it)},
            onDone = { },
            modifier = Modifier.padding(4.dp).weight(0.3f),
        )
        // Clear sets the edit value to the literal "--".
        Button(onClick = {viewModel.setLoadEditValue("--")},modifier = Modifier.padding(4.dp).weight(0.7f).fillMaxWidth()  ){
            Text(stringResource(Res.string.clear_button))
        }
    }

    @OptIn(ExperimentalLayoutApi::class)
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
    ) {
        // Suggested values fill the field the same way typing does.
        loadTypeSuggestedLoads(viewModel)
    }
    // Close cancels the load edit and OK calls doneLoadEdit.
    OkCancel(Res.string.close_dialog,
        onCancel = viewModel::cancelLoadEdit,
        okText = Res.string.ok, onOk = viewModel::doneLoadEdit
    )
}


//    view diagnostic screen
private fun loadTypeValueChanged(viewModel: DiagnosticModel, text: String) { viewModel.setLoadEditValue(text) }
private fun loadTypeKeyboardAction(it: KeyboardActionScope) {}

// suggested load values of the load dialog, a button each
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.loadTypeSuggestedLoads(viewModel: DiagnosticModel) {
    // One button per suggested value, in the order returned; a tap replaces the whole edit value
    // with it.
    viewModel.suggestLoadValues().forEach { s ->
        Button(
            onClick = { viewModel.setLoadEditValue(s) },
            modifier = Modifier.padding(4.dp)
        ) {
            Text(s, style = MaterialTheme.typography.body2)
        }
    }
}

@OptIn(ExperimentalMaterialApi::class, ExperimentalLayoutApi::class)
@Composable
fun typeDialogContent(viewModel: DiagnosticModel) {
    // Only these two types are offered in the dialog.
    val types = listOf(
        DiagnosticType.ERGOMETER,
        DiagnosticType.TREADMILL,
    )

    val status = viewModel.state.value
    val typeEdit = status.typeEdit
    // Nothing but the buttons is shown when no type edit is active; DiagramScreen composes this
    // dialog only while typeEdit is set.
    if (typeEdit != null) {
        val selectedType = typeEdit.diagnosticType
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center
        ) {
            types.forEach {
                // The type edit stores the type's value, so the comparison uses it.value; the
                // selected chip swaps primary and background colors.
                val selected = selectedType == it.value
                val color = if (selected) MaterialTheme.colors.background else MaterialTheme.colors.primary
                val background = if (selected) MaterialTheme.colors.primary else MaterialTheme.colors.background
                Chip(
                    onClick = { viewModel.setEditDiagnosticType(it) },
                    modifier = Modifier.padding(4.dp),
                    border = BorderStroke(ChipDefaults.OutlinedBorderSize, color),
                    colors = ChipDefaults.chipColors(
                        backgroundColor = background,
                        contentColor = color,
                    )
                ) {
                        Text(
                            viewModel.getDiagnosticTypeText(it),
                            style = MaterialTheme.typography.body1.merge(),
                            color = color
                        )
                }
            }
        }
        // Suggested loads appear only after a type other than UNDEFINED is chosen.
        if (selectedType != DiagnosticType.UNDEFINED.value){
            Divider(
                color = MaterialTheme.colors.primary,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(2.dp)
            )

            // Suggestions depend on the chosen type, so switching type replaces this list.
            val suggestedLoads = viewModel.suggestTypeLoads(typeEdit.diagnosticType)
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                for (load in suggestedLoads) {
                    // Selection is matched by title, so two suggestions with the same title would
                    // both appear selected.
                    val selected = load.title == typeEdit.title
                    // The selected chip swaps its content and background colors
                    val color =
                        if (selected) { MaterialTheme.colors.background } else { MaterialTheme.colors.primary }
                    val background =
                        if (selected) { MaterialTheme.colors.primary } else { MaterialTheme.colors.background }
                    Chip(
                        modifier = Modifier.padding(4.dp),
                        border = BorderStroke(
                            ChipDefaults.OutlinedBorderSize,
                            color = color
                        ),
                        colors = ChipDefaults.chipColors(
                            backgroundColor = background,
                            contentColor = color
                        ),
                        onClick = { viewModel.setTypeEditLoad(load) }
                    ) {
                        Text(
                            text = load.title,
                            color = color,
                            style = MaterialTheme.typography.body2.merge(),
                        )
                    }
                }
            }
        }
    }
    // OK needs a defined type and a non-empty title; e.g. TREADMILL with title "" keeps OK
    // disabled. With typeEdit null both checks compare null and pass, but the dialog is composed
    // only while typeEdit is set.
    val confirmEnabled =
        typeEdit?.diagnosticType != DiagnosticType.UNDEFINED.value && typeEdit?.title != ""
    // Both callbacks are remembered per viewModel so OkCancel gets the same lambdas on each
    // recomposition.
    OkCancel(
        Res.string.close_dialog,
        onCancel = remember(viewModel) { { viewModel.cancelTypeEdit() } },
        okText = Res.string.ok,
        okEnabled = confirmEnabled,
        onOk = remember(viewModel) { { viewModel.doneTypeEdit() } }
    )
}
