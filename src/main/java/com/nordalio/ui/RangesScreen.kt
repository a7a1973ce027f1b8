/*
 * Lists the thresholds in state.chart.thresholds and edits them through two dialogs. Each row
 * shows the type, duration, load and heart rate, with buttons to edit or remove it. Those buttons
 * only call the model; the screen then opens a dialog when state.thresholdEdit or
 * state.thresholdToRemove is set. The edit dialog keeps its fields as text in ThresholdEditData,
 * and every keystroke goes to a model setter. OK calls doneEditThreshold, while Cancel and
 * dismissing the dialog both call cancelEditThreshold. The remove dialog repeats the row and calls
 * removeThreshold only on Yes. The add button appears only while containsAllThresholds() is false.
 */
package com.nordalio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Card
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.nordalio.data.ThresholdEditData
import com.nordalio.database.ThresholdEntity
import com.nordalio.model.DiagnosticModel
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.cancel
import nordalio.composeapp.generated.resources.edit
import nordalio.composeapp.generated.resources.heart_rate
import nordalio.composeapp.generated.resources.no
import nordalio.composeapp.generated.resources.ok
import nordalio.composeapp.generated.resources.remove_threshold
import nordalio.composeapp.generated.resources.time
import nordalio.composeapp.generated.resources.yes
import org.jetbrains.compose.resources.stringResource

/**
 * The Box stacks the list and any open dialog, with both starting at the top left.
 */
@Composable
fun RangesScreen(viewModel: DiagnosticModel) {
    val state = viewModel.state.value
    val chart = state.chart
    Box(Modifier, Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            MessageText(state.message, Modifier.padding(vertical = 4.dp))
            // Adds the threshold types the diagnostic does not have yet.
            if (!viewModel.containsAllThresholds()) {
                // Not composed at all once containsAllThresholds() is true, so there is no
                // disabled button.
                FloatingActionButton(
                    onClick = viewModel::addThresholds,
                    backgroundColor = MaterialTheme.colors.primary,
                    contentColor = MaterialTheme.colors.onPrimary,
                ) {
                    Icon(Icons.Filled.Add, contentDescription = "")
                }
            }
            LazyColumnScrollable(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 8.dp)) {
                // No keys are given, so rows are tracked by position in the list.
                items(chart.thresholds) { threshold ->
                    ThresholdListEntry(viewModel, threshold)
                }
            }
        }
        // The dialogs draw on top of the list.
        val edit = state.thresholdEdit
        val toRemove = state.thresholdToRemove
        // Checked first: when both are set, only the edit dialog shows, and the removal dialog
        // waits until thresholdEdit is null again.
        if (edit != null) {
            EditThresholdDialog(viewModel, edit)
        } else if (toRemove != null) {
            RemoveThresholdDialog(viewModel, toRemove)
        }
    }
}

/**
 * One threshold as a card with no click of its own; only the two icon buttons act on it.
 */
@Composable
fun ThresholdListEntry(viewModel: DiagnosticModel, threshold: ThresholdEntity) {
    Card(
        modifier = Modifier
            .padding(6.dp)
            .fillMaxWidth(),
        elevation = 10.dp,
    ) {
        Row(Modifier.padding(6.dp), Arrangement.Start, Alignment.CenterVertically) {
            // The four texts share the width left after the two icon buttons in 0.4:0.2:0.2:0.2.
            // For example, 250 dp of free width gives 100 dp for the type and 50 dp for each
            // value.
            Text(
                viewModel.getThresholdTypeText(threshold.type),
                modifier = Modifier.weight(0.4f).padding(horizontal = 4.dp),
                style = MaterialTheme.typography.body2
            )
            Text(
                viewModel.formatDuration(threshold.time),
                modifier = Modifier.weight(0.2f).padding(horizontal = 4.dp),
                style = MaterialTheme.typography.body2
            )
            Text(
                viewModel.getLoadValueText(threshold.loadvalue),
                modifier = Modifier.weight(0.2f).padding(horizontal = 4.dp),
                style = MaterialTheme.typography.body2
            )
            Text(
                viewModel.getHeartrateValueText(threshold.heartrate),
                modifier = Modifier.weight(0.2f).padding(horizontal = 4.dp),
                style = MaterialTheme.typography.body2
            )
            // Only starts editing; the row keeps showing the stored values until the model changes
            // chart.thresholds.
            IconButton(onClick = { viewModel.startEditThreshold(threshold) }) {
                Icon(Icons.Filled.Edit, contentDescription = stringResource(Res.string.edit),
                    tint = MaterialTheme.colors.primary)
            }
            // Only asks; the actual removeThreshold call comes from RemoveThresholdDialog's Yes
            // button.
            IconButton(onClick = { viewModel.askRemoveThreshold(threshold) }) {
                Icon(Icons.Filled.Delete, contentDescription = stringResource(Res.string.remove_threshold),
                    tint = MaterialTheme.colors.primary)
            }
        }
    }
}

/**
 * Time, load and heart rate of a threshold as text; the model checks them on OK.
 */
@Composable
fun EditThresholdDialog(viewModel: DiagnosticModel, edit: ThresholdEditData) {
    // The title follows the threshold type, and the same cancelEditThreshold goes to BaseDialog
    // and to the Cancel button, so both ways out behave alike.
    BaseDialog(viewModel.getThresholdTypeStringResource(edit.type), viewModel::cancelEditThreshold) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Time is a free text field, not a number field, so any format typed here reaches the
            // model unchanged until OK.
            InputTextField(
                Res.string.time,
                edit.time,
                onValueChange = viewModel::setThresholdEditTime,
                modifier = Modifier.padding(4.dp)
            )
            // Takes time, load and heart rate at the diagram's position.
            IconButton(onClick = viewModel::readCurrentToEditThreshold) {
                Icon(Icons.Outlined.ContentPaste, contentDescription = null,
                    tint = MaterialTheme.colors.primary)
            }
        }
        // The load label comes from the model as a unit resource, so it follows the load unit and
        // is not fixed.
        NumberTextField(
            viewModel.getLoadUnitStringResource(),
            edit.load,
            onValueChange = viewModel::setThresholdEditLoad,
            modifier = Modifier.padding(4.dp)
        )
        NumberTextField(
            Res.string.heart_rate,
            edit.heartrate,
            onValueChange = viewModel::setThresholdEditHeartrate,
            modifier = Modifier.padding(4.dp)
        )
        // The dialog shows no errors itself; values are only checked when doneEditThreshold runs.
        OkCancel(
            cancelText = Res.string.cancel,
            onCancel = viewModel::cancelEditThreshold,
            okText = Res.string.ok,
            onOk = viewModel::doneEditThreshold
        )
    }
}

@Composable
fun RemoveThresholdDialog(viewModel: DiagnosticModel, data: ThresholdEntity) {
    // One lambda serves both dismissing the dialog and the No button, so both only call
    // cancelRemoveThreshold.
    val cancel = { viewModel.cancelRemoveThreshold() }
    BaseDialog(Res.string.remove_threshold, cancel) {
        // Shows the same type text as the list row, so the user sees which entry goes.
        Text(
            viewModel.getThresholdTypeText(data.type),
            Modifier.padding(8.dp),
            fontWeight = FontWeight.Bold
        )
        // Duration, load and heart rate joined with two spaces, in the same order and format as
        // the list row.
        Text(
            "${viewModel.formatDuration(data.time)}  ${viewModel.getLoadValueText(data.loadvalue)}  ${viewModel.getHeartrateValueText(data.heartrate)}",
            Modifier.padding(8.dp)
        )
        // Yes removes the entity captured when the dialog was composed, which is the one held in
        // thresholdToRemove.
        OkCancel(Res.string.no, null, cancel,
            Res.string.yes, null, false,
            onOk = { viewModel.removeThreshold(data) })
    }
}
