package com.nordalio.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Chip
import androidx.compose.material.ChipDefaults
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ExposedDropdownMenuBoxScope
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp
import com.nordalio.model.DiagnosticModel

/**
 * Contenu du chip de ButtonChip : le texte dans une ligne avec un petit padding
 */
@ExperimentalMaterialApi
@Composable
private fun ButtonChipContent(text: String, chipScope: RowScope) {
    // The text sits 4dp in from each side (2dp row plus 2dp text) and 2dp from top and bottom.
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
    // Always collapses the dropdown, whatever flag is passed.
    viewModel.expandThresholdDropdown(false)
}

/**
 * Chip des seuils et son menu déroulant ; sans position sur le graphe, le chip affiche les plages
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
                    // The open state lives in the model, so the chip only asks it to flip the
                    // current value. Without a chart position the chip never opens the menu and
                    // shows the ranges instead.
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
        Icon(
                painter = rememberVectorPainter(Icons.Outlined.ContentPaste),
                contentDescription = null,
                modifier = Modifier.size(ChipDefaults.LeadingIconSize)
        )
    }
    scope.ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = {
                viewModel.expandThresholdDropdown(false)
            },
    ) {
        // Threshold types are offered only when there is a chart position to read from. The reset
        // item below is always added, so the menu is never empty.
        if (hasChartPosition) {
            viewModel.getThresholdTypesForDropdown().forEach { thresholdType ->
                DropdownMenuItem(
                        onClick = {
                            viewModel.readCurrentToThreshold(thresholdType)
                        }) {
                    Text(viewModel.getThresholdTypeShortcutText(thresholdType.value))
                }
            }
        }

        DropdownMenuItem(
                onClick = viewModel::resetThresholds
        ) {
            Text("Réinitialiser")
        }
    }

}
