package com.nordalio.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ChipDefaults
import androidx.compose.material.Chip
import androidx.compose.material.ExposedDropdownMenuBox
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nordalio.data.LoadData
import com.nordalio.model.DiagnosticModel

@Composable
fun LoadChip(viewModel: DiagnosticModel, load: LoadData, onClick: () -> Unit) {
    // The curve colour drives both the border and the content.
    val color = viewModel.intToColor(load.curve.color)
    // Only the end gets 2dp padding. Every chip here uses the same padding, so mixed chips keep an
    // even gap.
    Chip(
        onClick = onClick,
        modifier = Modifier.padding(0.dp,0.dp,2.dp,0.dp),
        border = BorderStroke(ChipDefaults.OutlinedBorderSize, color),
        colors = ChipDefaults.chipColors(
            backgroundColor = MaterialTheme.colors.background,
            contentColor = color,
        ),
    ) { LoadChipContent(load, viewModel, this) }
}

@Composable
fun LoadCountDownChip(viewModel: DiagnosticModel, load: LoadData, onClick: () -> Unit) {
    val color = viewModel.intToColor(load.curve.color)
    // Same colours as LoadChip but swapped: the curve colour fills the chip and the theme
    // background colours its content, so this chip reads as the filled counterpart of the outlined
    // one.
    Chip(
        onClick = onClick,
        modifier = Modifier.padding(0.dp,0.dp,2.dp,0.dp),
        border = BorderStroke(ChipDefaults.OutlinedBorderSize, color),
        colors = ChipDefaults.chipColors(
            backgroundColor = color,
            contentColor = MaterialTheme.colors.background,
        ))
        { LoadCountDownChipContent(load, this) }
}

@Composable
fun ButtonChip(text: String, onClick: () -> Unit) {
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

@Composable
fun ThresholdClip(viewModel: DiagnosticModel) {
    val expanded = viewModel.state.value.thresholdDropdownExpanded
    // Evaluated once per composition and handed to the menu as a plain flag.
    val hasChartPosition = viewModel.hasValidChartPosition()
    // Keyed on viewModel so the same lambda instance is kept across recompositions and rebuilt
    // only when a different model is passed.
    val onExpandedChange = remember(viewModel) {
        { it: Boolean -> onThresholdExpandedChange(viewModel, it) }
    }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = onExpandedChange,
    )
    { ThresholdClipMenu(hasChartPosition, viewModel, expanded, this) }
}
