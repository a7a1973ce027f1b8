/*
 * Lists the log of one day from state.logs. A header row holds two arrows around the formatted
 * date; each arrow calls the model's stepLogs, and the list and date then follow whatever the
 * state holds. Each row shows the entry's time and its first line, cut to fit, and a tap hands the
 * entry to showLogEntry. LogEntryScreen shows state.logs.details in full with a copy button.
 */
package com.nordalio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.nordalio.model.DiagnosticModel

/**
 * The log entries of one day; the arrows step to the day before or after.
 */
@Composable
fun LoggingScreen(viewModel: DiagnosticModel) {
    val state = viewModel.state.value
    val logs = state.logs
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MessageText(state.message, Modifier.padding(vertical = 4.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // stepLogs(false) goes with the left arrow and stepLogs(true) with the right, so the
            // direction comes only from the Boolean.
            IconButton(onClick = { viewModel.stepLogs(false) }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
            }
            // The header shows the date of the whole list; the rows below carry only times.
            Text(viewModel.formatDate(logs.date), fontWeight = FontWeight.Bold)
            IconButton(onClick = { viewModel.stepLogs(true) }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
        }
        // Fills the space left under the header, so only the entries scroll while the message and
        // the date row stay put.
        LazyColumnScrollable(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = 8.dp)) {
            // No key is given, so rows are tracked by position; when a step loads another day, the
            // rows at the same positions are reused.
            items(logs.entries) { entry ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.showLogEntry(entry) }
                        .padding(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // formatTime leaves out the date, which the header already shows; the end
                    // padding keeps it clear of the text.
                    Text(
                        viewModel.formatter.formatTime(entry.time),
                        Modifier.padding(end = 8.dp),
                        style = MaterialTheme.typography.body2
                    )
                    // Capped at one line with an ellipsis, so long or multi-line entries keep
                    // every row the same height; the full text is only on the entry screen.
                    Text(
                        entry.text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.body2
                    )
                }
                // Comes after every entry, including the last one.
                Divider()
            }
        }
    }
}
