/*
 * Shows the message from the diagnostic model's state in MessageText with 8 dp padding, reading
 * that state without changing it.
 */
package com.nordalio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nordalio.model.DiagnosticModel

/**
 * The route exists; nothing in the program leads here yet.
 */
@Composable
fun UserDetailScreen(viewModel: DiagnosticModel) {
    MessageText(viewModel.state.value.message, Modifier.padding(8.dp))
}
