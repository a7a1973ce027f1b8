/*
 * Typed text goes to the model through setAddCurveSearchText, the list shows whatever
 * state.addCurve.items holds, and a tap on an entry hands that AddCurveItem to doAddCurve. Rows
 * are drawn by AddCurveListEntry, which formats person, diagnostic type and creation time through
 * the model.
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
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nordalio.data.AddCurveItem
import com.nordalio.model.DiagnosticModel
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.name

@Composable
fun AddLoadCurveScreen(viewModel: DiagnosticModel) {
    // State is read once per composition, and the whole screen draws from this snapshot.
    val state = viewModel.state.value
    val addCurve = state.addCurve
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MessageText(state.message, Modifier.padding(vertical = 4.dp))
        // Searches the diagnostics of the same type by the persons' names. The model stores the
        // text only when its search returns, so the field keeps what is typed meanwhile.
        var text by remember { mutableStateOf(addCurve.text) }
        // remember has no key, so addCurve.text seeds the field only on first composition; later
        // changes of it in the model do not reach the field.
        InputTextField(
            Res.string.name,
            text,
            onValueChange = {
                text = it
                viewModel.setAddCurveSearchText(it)
            },
            modifier = Modifier.fillMaxWidth().padding(4.dp)
        )
        // fillMaxSize lets the list take the remaining height below the field and scroll inside
        // it.
        LazyColumnScrollable(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = 8.dp)) {
            // Items have no key, so entries are matched by position when the list changes.
            items(addCurve.items) { item ->
                AddCurveListEntry(viewModel, item)
            }
        }
    }
}

@Composable
fun AddCurveListEntry(viewModel: DiagnosticModel, item: AddCurveItem) {
    // The whole card is the click target.
    Card(
        modifier = Modifier
            .padding(6.dp)
            .fillMaxWidth()
            .clickable { viewModel.doAddCurve(item) },
        elevation = 10.dp,
    ) {
        Row(Modifier.padding(10.dp), Arrangement.Start, Alignment.CenterVertically) {
            // Weights split the row 40, 30 and 30 percent between name, type and date.
            Text(
                viewModel.formatPersonName(item.person),
                modifier = Modifier.weight(0.4f),
                style = MaterialTheme.typography.body1
            )
            Text(
                viewModel.getDiagnosticTypeText(item.diagnostic.type),
                modifier = Modifier.weight(0.3f),
                style = MaterialTheme.typography.body2
            )
            Text(
                viewModel.formatDateTime(item.diagnostic.creation),
                modifier = Modifier.weight(0.3f),
                style = MaterialTheme.typography.body2
            )
        }
    }
}
