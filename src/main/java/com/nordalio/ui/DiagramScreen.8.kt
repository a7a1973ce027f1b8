package com.nordalio.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.Button
import androidx.compose.material.Chip
import androidx.compose.material.ChipDefaults
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nordalio.data.DiagnosticType
import com.nordalio.model.DiagnosticModel
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.close_dialog
import nordalio.composeapp.generated.resources.ok

//    view diagnostic screen
private fun loadTypeValueChanged(viewModel: DiagnosticModel, text: String) { viewModel.setLoadEditValue(text) }
private fun loadTypeKeyboardAction(it: KeyboardActionScope) {}

// suggested load values of the load dialog, a button each
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.loadTypeSuggestedLoads(viewModel: DiagnosticModel) {
    // Each button replaces the current load edit text with its suggestion.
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
    // UNDEFINED gets no chip, so once a type is picked the dialog cannot return to it.
    val types = listOf(
        DiagnosticType.ERGOMETER,
        DiagnosticType.TREADMILL,
    )

    val status = viewModel.state.value
    val typeEdit = status.typeEdit
    if (typeEdit != null) {
        val selectedType = typeEdit.diagnosticType
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center
        ) {
            types.forEach {
                // diagnosticType holds the raw value, so it is compared with the enum's value
                // rather than the enum itself.
                val selected = selectedType == it.value
                // The selected chip swaps the colours, showing filled primary with
                // background-coloured text and border.
                val color = if (selected) MaterialTheme.colors.background else MaterialTheme.colors.primary
                val bckg = if (selected) MaterialTheme.colors.primary else MaterialTheme.colors.background
                Chip(
                    onClick = { viewModel.setEditDiagnosticType(it) },
                    modifier = Modifier.padding(4.dp),
                    border = BorderStroke(ChipDefaults.OutlinedBorderSize, color),
                    colors = ChipDefaults.chipColors(
                        backgroundColor = bckg,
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
        // Load suggestions only appear once a real type is chosen, because they depend on it.
        if (selectedType != DiagnosticType.UNDEFINED.value){
            Divider(
                color = MaterialTheme.colors.primary,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(2.dp)
            )

            // Tapping a suggestion overwrites the load edit value rather than appending to it.
            val suggestedLoads = viewModel.suggestTypeLoads(typeEdit.diagnosticType)
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                suggestedLoads.forEach {
                    Button(
                        onClick = { viewModel.setLoadEditValue(it) },
                        modifier = Modifier.padding(4.dp)
                    ) {
                        Text(it, style = MaterialTheme.typography.body2)
                    }
                }
            }
        }
    }
    // With no type edit both checks compare null, so confirm stays enabled; otherwise it needs a
    // defined type and a non-empty title.
    val confirmEnabled =
        typeEdit?.diagnosticType != DiagnosticType.UNDEFINED.value && typeEdit?.title != ""
    OkCancel(
        Res.string.close_dialog,
        cancel = remember(viewModel) { { typeDialogClose(viewModel) } },
        ok = Res.string.ok,
        confirmEnabled = confirmEnabled,
        onConfirm = remember(viewModel) { { typeDialogConfirm(viewModel) } }
    )
}
