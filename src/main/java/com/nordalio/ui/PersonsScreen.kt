/*
 * Shows the person list: the message, a progress line while state.loading names a running job, a
 * search field with an add button, and a card for each person in state.persons.items. Typing sends
 * every change to setPersonSearchText, and the list shows whatever items the model then puts in
 * the state. A tap on a card calls openPersonDetails, and the add button calls startAddPerson. A
 * refresh icon on a card starts uploadPerson for that person alone, and it shows only under the
 * conditions in the card's comment.
 */
package com.nordalio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Card
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nordalio.database.PersonEntity
import com.nordalio.model.DiagnosticModel
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.modified
import nordalio.composeapp.generated.resources.name
import org.jetbrains.compose.resources.stringResource

/**
 * The search text shown is persons.text from the state, so the field always shows what the model
 * holds, not a local copy.
 */
@Composable
fun PersonsScreen(viewModel: DiagnosticModel) {
    val state = viewModel.state.value
    val persons = state.persons
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MessageText(state.message, Modifier.padding(vertical = 4.dp))
        // Progress of a running import or synchronization.
        val loading = state.loading
        // state.loading is a string resource, so it names the job shown above the bar; null hides
        // both the text and the bar.
        if (loading != null) {
            Text(stringResource(loading), style = MaterialTheme.typography.body2)
            // No progress value is given, so the bar is indeterminate and only signals that work
            // is running.
            LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 4.dp))
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The search runs in the model on every change of the text.
            InputTextField(
                Res.string.name,
                persons.text,
                onValueChange = viewModel::setPersonSearchText,
                modifier = Modifier.weight(1f).padding(end = 8.dp)
            )
            // Stays to the right of the search field, which takes the remaining width through
            // weight(1f).
            FloatingActionButton(
                onClick = viewModel::startAddPerson,
                backgroundColor = MaterialTheme.colors.primary,
                contentColor = MaterialTheme.colors.onPrimary,
            ) {
                Icon(Icons.Filled.Add, contentDescription = "")
            }
        }
        LazyColumnScrollable(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = 8.dp)) {
            // The list fills the height under the search row and scrolls apart from the header.
            items(persons.items) { person ->
                PersonListEntry(viewModel, person)
            }
        }
    }
}

/**
 * One person as a card: a tap anywhere on the card opens the details, and the optional icon on the
 * right uploads that person.
 */
@Composable
fun PersonListEntry(viewModel: DiagnosticModel, person: PersonEntity) {
    Card(
        modifier = Modifier
            .padding(6.dp)
            .fillMaxWidth()
            .clickable { viewModel.openPersonDetails(person) },
        elevation = 10.dp,
    ) {
        Row(Modifier.padding(10.dp), Arrangement.Start, Alignment.CenterVertically) {
            // The name gets 0.6 and the date of birth 0.4 of the width left after the optional
            // icon; for example, 300 dp of free width gives 180 dp and 120 dp.
            Text(
                viewModel.formatPersonName(person),
                modifier = Modifier.weight(0.6f),
                style = MaterialTheme.typography.body1
            )
            Text(
                viewModel.formatDate(person.dob),
                modifier = Modifier.weight(0.4f),
                style = MaterialTheme.typography.body2
            )
            // As for diagnostics: upload of a changed person, not for the test account and not
            // while a synchronization runs.
            if (person.needSync && !viewModel.isTestAccount() && !viewModel.isSynchronizing()) {
                // The icon has its own clickable, which takes the tap, so uploading does not also
                // open the details through the card's clickable.
                Icon(Icons.Filled.Refresh, contentDescription = stringResource(Res.string.modified),
                    Modifier
                        .padding(horizontal = 6.dp)
                        .height(18.dp)
                        .clickable { viewModel.uploadPerson(person) },
                    tint = MaterialTheme.colors.primary
                )
            }
        }
    }
}
