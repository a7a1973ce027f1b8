/*
 * Passes the log entry in state.logs.details to CopyableTextScreen, titled with its formatted
 * time; without an entry only the message shows.
 */
package com.nordalio.ui

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import com.nordalio.model.DiagnosticModel

/**
 * One log entry in full, which can be copied.
 */
@Composable
fun LogEntryScreen(viewModel: DiagnosticModel) {
    val entry = viewModel.state.value.logs.details
    CopyableTextScreen(viewModel, entry?.let { viewModel.formatDateTime(it.time) }, entry?.text, MaterialTheme.typography.body2)
}
