/*
 * Shows the detail view of the person held in `persons.current` in the view model's state. It
 * shows a message line, the person's name, date of birth, gender, height and weight, and their
 * diagnostic sessions. PersonDetailScreen lays out the person fields and hands the session list to
 * SessionsSection, which draws one DiagnosticListEntry card per diagnostic. Every user action is
 * passed to a DiagnosticModel method: create, open, load diagram, upload, remove and cancel. These
 * composables keep no remembered state, so what they show depends on the view model's state and
 * methods alone.
 */
package com.nordalio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Card
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.nordalio.database.DiagnosticEntity
import com.nordalio.database.PersonEntity
import com.nordalio.model.DiagnosticModel
import com.nordalio.model.DiagnosticStatus
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.resources.vectorResource
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.account_expired_no_measuring
import nordalio.composeapp.generated.resources.ask_remove_person
import nordalio.composeapp.generated.resources.browse_activity
import nordalio.composeapp.generated.resources.data_thresholding
import nordalio.composeapp.generated.resources.edit
import nordalio.composeapp.generated.resources.load_diagram
import nordalio.composeapp.generated.resources.login_expired_no_measuring
import nordalio.composeapp.generated.resources.measurements
import nordalio.composeapp.generated.resources.modified
import nordalio.composeapp.generated.resources.no
import nordalio.composeapp.generated.resources.remove_person
import nordalio.composeapp.generated.resources.yes

@Composable
fun PersonDetailScreen(viewModel: DiagnosticModel) {
    // When no person is current, the column shows only the message line, with no person fields and
    // no session list.
    val personWithDiagnostics = viewModel.state.value.persons.current
    // The removal dialog is the Box's second child, placed after the column, so it is drawn above
    // the column's content.
    Box (Modifier, Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            MessageText(viewModel.state.value.message,
                Modifier.padding(vertical = 4.dp))
            // All person fields and the session section sit inside this null check, so nothing
            // below touches a missing person.
            if (personWithDiagnostics != null) {
                val person = personWithDiagnostics.person
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp)
                ) {
                    Text(
                        person.firstname,
                        Modifier.padding(8.dp)
                    )
                    Text(
                        person.surname,
                        Modifier.padding(8.dp)
                    )
                    Text(
                        viewModel.formatDate(person.dob),
                        Modifier.padding(8.dp)
                    )
                }

                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp)
                ) {
                    Text(
                        viewModel.getGenderText(person.gender),
                        Modifier.padding(8.dp)
                    )
                    Text(
                        viewModel.getPersonHeightText(person.height),
                        Modifier.padding(8.dp)
                    )
                    Text(
                        viewModel.getPersonWeightText(person.weight),
                        Modifier.padding(8.dp)
                    )
                }

                // SessionsSection reads `persons.current` again itself instead of taking the
                // person as an argument, so it repeats the same null check.
                SessionsSection(viewModel)
            }
        }
        // `personToRemove` is read separately from `current`, so the confirmation dialog can show
        // even when no person is current.
        val data = viewModel.state.value.persons.personToRemove
        if (data != null) {
            RemovePersonDialog(viewModel, data)
        }
    }
}

@Composable
fun SessionsSection(viewModel: DiagnosticModel) {
    // If this is null the section draws nothing at all, not even its title.
    val personWithDiagnostics = viewModel.state.value.persons.current
    if (personWithDiagnostics != null) {
        val sessions = personWithDiagnostics.diagnostics
        ListTitle(stringResource(Res.string.measurements))
        // The account check comes first, so when both the account and the login have expired only
        // the account message is shown. The add button appears only when neither has expired.
        if (viewModel.isExpiredAccount()) {
            Text(stringResource(Res.string.account_expired_no_measuring),
                color = MaterialTheme.colors.error, style = MaterialTheme.typography.body2)
        }
        else if (viewModel.isExpiredLogin()) {
            Text(stringResource(Res.string.login_expired_no_measuring),
                color = MaterialTheme.colors.error, style = MaterialTheme.typography.body2)
        }
        else {
            FloatingActionButton(
                onClick = viewModel::createDiagnostic,
                backgroundColor = MaterialTheme.colors.primary,
                contentColor = MaterialTheme.colors.onPrimary,
            ) {
                Icon(Icons.Filled.Add, contentDescription = "")
            }
        }
        // With an empty session list no lazy list is created, so only the title and either the
        // button or the expiry message remain.
        if (sessions.isNotEmpty()) {
            LazyColumnScrollable(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 8.dp)) {
                // One card is drawn for each diagnostic, in the list's own order.
                items(sessions) { data ->
                    DiagnosticListEntry(viewModel, data)
                }
            }
        }
    }
}

@Composable
fun DiagnosticListEntry(viewModel: DiagnosticModel, data: DiagnosticEntity) {
    Card(
        modifier = Modifier
            .padding(6.dp)
            .fillMaxWidth(),
        elevation = 10.dp,
    ) {
        // The two icons keep their natural width. The weighted children share the width that is
        // left in a 0.3 : 0.5 : 0.2 ratio. For example, with 300dp left, the type text gets 90dp,
        // the date text 150dp and the spacer 60dp.
        Row(Modifier.padding(6.dp), Arrangement.Start, Alignment.Top) {
            // This icon is labelled "edit" for accessibility, and tapping it opens the diagnostic
            // through the view model.
            Icon(vectorResource(Res.drawable.browse_activity),
                contentDescription = stringResource(Res.string.edit),
                Modifier
                    .padding(horizontal = 6.dp)
                    .height(18.dp)
                    .clickable { viewModel.openDiagnostic(data) },
                tint = MaterialTheme.colors.primary
            )
            Text(
                viewModel.getDiagnosticTypeText(data.type),
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .weight(0.3f),
                style = MaterialTheme.typography.body2
            )
            // Tapping this icon asks the view model to open the load diagram for this diagnostic.
            Icon(vectorResource(Res.drawable.data_thresholding),
                contentDescription = stringResource(Res.string.load_diagram),
                Modifier
                    .padding(horizontal = 6.dp)
                    .height(18.dp)
                    .clickable { viewModel.openLoadDiagram(data) },
                tint = MaterialTheme.colors.primary
            )
            Text(
                viewModel.formatDateTime(data.creation),
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .weight(0.5f),
                style = MaterialTheme.typography.body2
            )
            // The spacer takes the last fifth of the weighted width and pushes the optional sync
            // icon to the row's end.
            Spacer(
                Modifier
                    .weight(0.2f)
            )
            // The upload icon needs all three conditions to hold. For example, a diagnostic with
            // `needSync` set stays without the icon while a synchronization is running or when the
            // account is a test account.
            if (data.needSync && !viewModel.isTestAccount() && !viewModel.isSynchronizing()) {
                Icon(Icons.Filled.Refresh, contentDescription = stringResource(Res.string.modified),
                    Modifier
                        .padding(horizontal = 6.dp)
                        .height(18.dp)
                        .clickable { viewModel.uploadDiagnostic(data) },
                    tint = MaterialTheme.colors.primary
                )
            }

        }
    }
}

@Composable
fun RemovePersonDialog(viewModel: DiagnosticModel,
                       data: PersonEntity) {
    // The same cancel lambda is given to the dialog frame and to the "No" button, so both ways of
    // dismissing the dialog call `cancelRemovePerson`.
    val cancel = { viewModel.cancelRemovePerson() }
    BaseDialog(Res.string.remove_person, cancel) {
        Text(stringResource(Res.string.ask_remove_person),
            Modifier
                .padding(8.dp),
            fontWeight = FontWeight.Bold)
        // The label is "firstname surname". The formatted date of birth is added in parentheses
        // only when `dob` is not null, so a person without one shows just the name.
        var text = data.firstname + " " + data.surname
        if (data.dob != null) {
            text +=  " (${viewModel.formatDate(data.dob)})"
        }
        Text(text, Modifier.padding(8.dp))

        // "No" runs the shared cancel action. "Yes" calls `removePerson` with the same entity the
        // dialog was opened for.
        OkCancel(Res.string.no, null, cancel,
            Res.string.yes, null, false,
            onOk = { viewModel.removePerson(data) })
    }
}
