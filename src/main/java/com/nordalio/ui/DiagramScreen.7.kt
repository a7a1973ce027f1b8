package com.nordalio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.nordalio.data.ChartData
import com.nordalio.data.DiagramPositions
import com.nordalio.model.DiagnosticModel
import org.jetbrains.compose.resources.stringResource
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.clear_button
import nordalio.composeapp.generated.resources.close_dialog
import nordalio.composeapp.generated.resources.ok

private fun drawChartContent(
    textMeasurer: TextMeasurer,
    settings: DiagramSettings,
    backgroundColor: Color,
    viewModel :DiagnosticModel, chart:ChartData, online:Boolean, running:Boolean, TextColor:Color,
    scope: DrawScope
) {
    // Pixel value of 4 dp at the current density; it insets the line ends and the label from the
    // top.
    val pad = with(scope) { 4.dp.toPx() }
    val posLineStroke = 3.0f

    val ctx = DrawScopeContext(scope, textMeasurer, settings, backgroundColor)
    ctx.drawDiagram(
        true,
        viewModel,
        chart,
        viewModel.formatter,
        Offset(0F,0F),
        scope.size,
        pad,
        false,
        online)

    // Read after drawDiagram, so the rulers and time factor are the ones used for this frame's
    // layout.
    viewModel.diagramPositions = DiagramPositions(
        ctx.leftRulerXPosition,
        ctx.rightRulerXPosition,
        ctx.factorOfTime
    )

    // While stopped, mark the current chart position with a vertical line and its time label
    if (!running) {
        if (!chart.isNew) {
            // Maps the stored time to pixels from the left ruler. For example, left ruler 50,
            // factorOfTime 2, timePositionDsec 300 and durationUnit 10 give 50 + 2 * 300 / 10 =
            // 110.
            val xPos = ctx.leftRulerXPosition + ctx.factorOfTime * chart.timePositionDsec / chart.durationUnit
            // Positions outside the plotted span between the rulers are not drawn, so the line and
            // label never spill past the axes.
            if ((xPos>=ctx.leftRulerXPosition) && (xPos<=ctx.rightRulerXPosition)) {
                val text = viewModel.formatChartPositionsTime()
                val m = textMeasurer.measure(AnnotatedString(text))
                val start = Offset(xPos, ctx.topYPosition + pad)
                val end = Offset(xPos, ctx.bottomYPosition - pad)
                scope.drawLine(
                    color = TextColor,
                    start = start, end = end, strokeWidth = posLineStroke
                )
                // Filled with the background colour before the text so the label stays readable
                // over the position line and chart. It uses the same top-left and measured size as
                // the text.
                scope.drawRect(
                    color = backgroundColor,
                    topLeft = Offset(xPos + pad, ctx.topYPosition + pad),
                    size = m.size.toSize()
                )
                scope.drawText(
                    textLayoutResult = m,
                    color = TextColor,
                    topLeft = Offset(xPos + pad, ctx.topYPosition + pad),
                )
            }
        }
    }
}


@Composable
private fun loadTypeDialogContent(viewModel: DiagnosticModel,loadEdit:String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center){
        NumberTextField(labelStringResource = viewModel.getLoadUnitStringResource(), text = loadEdit,
            onValueChange = {viewModel.loadTypeDialogValueChanged(it)},
            onDone = { },
            modifier = Modifier.padding(4.dp).weight(0.3f),
        )
        Button(onClick = {viewModel.loadEditValue = "--"},modifier = Modifier.padding(4.dp).weight(0.7f).fillMaxWidth()  ){
            Text(stringResource(Res.string.clear_button))
        }
    }

    // FlowRow is an experimental layout API and needs this opt-in.
    @OptIn(ExperimentalLayoutApi::class)
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
    ) {
        viewModel.loadTypeDialogFlowRowContent(this)
    }
    OkCancel(Res.string.close_dialog,
        closeClick = viewModel::loadTypeDialogCloseAction,
        okText = Res.string.ok, okClick = viewModel::loadTypeDialogOkAction
    )
}
