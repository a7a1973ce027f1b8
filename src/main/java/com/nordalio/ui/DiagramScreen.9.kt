package com.nordalio.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.AlertDialog
import androidx.compose.material.Chip
import androidx.compose.material.ChipDefaults
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.nordalio.data.LoadEditData
import com.nordalio.database.DiagnosticEntity
import com.nordalio.model.DiagnosticModel
import org.jetbrains.compose.resources.stringResource
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.ask_remove_diagnostic
import nordalio.composeapp.generated.resources.ask_stop_measure
import nordalio.composeapp.generated.resources.cancel
import nordalio.composeapp.generated.resources.change_current_test_type
import nordalio.composeapp.generated.resources.continue_measurement
import nordalio.composeapp.generated.resources.no
import nordalio.composeapp.generated.resources.set_diagnostic_type
import nordalio.composeapp.generated.resources.stop_measurement
import nordalio.composeapp.generated.resources.what_type_of_diagnostic
import nordalio.composeapp.generated.resources.yes

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterialApi::class)
@Composable
fun TypeDialog(viewModel: DiagnosticModel) {
    // Nothing is drawn while typeEdit is null, so the dialog appears only after a type edit has
    // been started in the model.
    val typeEdit: LoadEditData = viewModel.typeEdit ?: return
    // The chips come from this fixed list, not from typeEdit. If the current title matches none of
    // them, no chip shows as selected.
    val suggestedLoads: List<LoadEditData> = TypeEdit.suggestedLoads
    // Tapping outside the dialog cancels the edit, the same as the Cancel button.
    AlertDialog(
        onDismissRequest = { viewModel.cancelChangeType() },
        buttons = {
            Text(
                text = stringResource(Res.string.what_type_of_diagnostic),
                modifier = Modifier.padding(8.dp),
                fontWeight = FontWeight.Bold
            )
            Text(
                text = stringResource(Res.string.change_current_test_type),
                modifier = Modifier.padding(8.dp)
            )
            FlowRow(modifier = Modifier.fillMaxWidth()) {
                for (load in suggestedLoads) {
                    // Selection is matched by title alone, so any loads that share a title are all
                    // highlighted together.
                    val selected = load.title == typeEdit.title
                    // The selected chip swaps its content and background colors
                    val color =
                        if (selected) { MaterialTheme.colors.background } else { MaterialTheme.colors.primary }
                    val background =
                        if (selected) { MaterialTheme.colors.primary } else { MaterialTheme.colors.background }
                    // A click only sets the pending load. The dialog stays open until the type is
                    // saved or the edit is cancelled.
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
                        // The text gets the same color as the chip's content so the label stays
                        // readable on either background.
                        Text(
                            text = load.title,
                            color = color,
                            style = MaterialTheme.typography.body2.merge(),
                        )
                    }
                }
            }
            TextButton(onClick = { viewModel.saveTypeDone() }) {
                Text(text = stringResource(Res.string.set_diagnostic_type))
            }
            TextButton(onClick = { viewModel.cancelChangeType() }) {
                Text(text = stringResource(Res.string.cancel))
            }
        },
        modifier = Modifier.fillMaxWidth().wrapContentHeight(),
    )
}

@Composable
fun RemoveDiagnosticDialog(viewModel: DiagnosticModel, data: DiagnosticEntity) {
    // The dismiss request is ignored, so tapping outside cannot close this dialog. It closes only
    // through yes or no.
    AlertDialog(
        onDismissRequest = {},
        buttons = {
            Text(
                text = stringResource(Res.string.ask_remove_diagnostic),
                modifier = Modifier.padding(8.dp),
                fontWeight = FontWeight.Bold
            )
            Text(
                text = viewModel.getDiagnosticTypeText(data.type) + " (" + viewModel.formatDateTime(data.creation) + ")",
                modifier = Modifier.padding(8.dp)
            )
            OkCancel(
                cancelText = Res.string.no,
                onCancel = { viewModel.cancelRemoveDiagnostic() },
                okText = Res.string.yes,
                onOk = { viewModel.removeDiagnostic(data) }
            )
        },
        modifier = Modifier.fillMaxWidth().wrapContentHeight(),
    )
}

@Composable
fun AskStopMeasureDialog(viewModel: DiagnosticModel) {
    // Dismissal is ignored here too. Choosing to continue only clears the ask flag and leaves the
    // running measurement untouched.
    AlertDialog(
        onDismissRequest = {},
        buttons = {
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
        },
        modifier = Modifier.fillMaxWidth().wrapContentHeight(),
    )
}
