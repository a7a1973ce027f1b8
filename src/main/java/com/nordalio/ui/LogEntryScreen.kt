package com.nordalio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.nordalio.model.DiagnosticModel

/**
 * One log entry in full, which can be copied.
 */
@Composable
fun LogEntryScreen(viewModel: DiagnosticModel) {
    val state = viewModel.state.value
    val clipboard = LocalClipboardManager.current
    ScreenVerticalScrollable {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            MessageText(state.message, Modifier.padding(vertical = 4.dp))
            val entry = state.logs.details
            if (entry != null) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        viewModel.formatDateTime(entry.time),
                        Modifier.weight(1f),
                        fontWeight = FontWeight.Bold
                    )
                    IconButton(onClick = { viewModel.copyToClipboard(clipboard, entry.text) }) {
                        Icon(Icons.Filled.ContentCopy, contentDescription = null,
                            tint = MaterialTheme.colors.primary)
                    }
                }
                Text(
                    entry.text,
                    Modifier.padding(vertical = 8.dp),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.body2
                )
            }
        }
    }
}
