/*
 * Shows the last caught exception: ErrorScreen takes the exception from the model's state and
 * turns it into a title string and a stack trace text, then hands both to CopyableTextScreen.
 * CopyableTextScreen is shared with the log entry view and only draws; copying goes through the
 * model's copyToClipboard with the composition's clipboard manager. With no exception in the
 * state, both title and text are null and only the state's message appears.
 */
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.nordalio.model.DiagnosticModel
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.exception
import org.jetbrains.compose.resources.stringResource

/**
 * The last error with its stack trace, which can be copied.
 */
@Composable
fun ErrorScreen(viewModel: DiagnosticModel) {
    val exception = viewModel.state.value.exception
    // Title and text are null together when there is no exception; a null message falls back to
    // toString(), which for a Throwable without a message is its class name.
    CopyableTextScreen(viewModel, exception?.let { stringResource(Res.string.exception, it.message ?: it.toString()) },
        exception?.let { viewModel.getStackTrace(it) }, MaterialTheme.typography.caption)
}

/**
 * The state's message, then a title with a copy button and the text below it, when there is one.
 */
@Composable
fun CopyableTextScreen(viewModel: DiagnosticModel, title: String?, text: String?, style: TextStyle) {
    // Read here in composable scope because the onClick lambda below is not composable and cannot
    // read CompositionLocals; the captured manager is passed on to the model.
    val clipboard = LocalClipboardManager.current
    ScreenVerticalScrollable {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            MessageText(viewModel.state.value.message, Modifier.padding(vertical = 4.dp))
            // Both must be present; a title without text, or text without a title, shows no copy
            // row and no text.
            if (title != null && text != null) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(title, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    IconButton(onClick = { viewModel.copyToClipboard(clipboard, text) }) {
                        Icon(Icons.Filled.ContentCopy, contentDescription = null,
                            tint = MaterialTheme.colors.primary)
                    }
                }
                // Monospace keeps stack trace columns aligned; the caller picks the size: caption
                // for stack traces, body2 for log entries.
                Text(text, Modifier.padding(vertical = 8.dp), fontFamily = FontFamily.Monospace, style = style)
            }
        }
    }
}
