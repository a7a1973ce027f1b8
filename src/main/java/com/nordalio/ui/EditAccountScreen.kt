/*
 * Shows a form for editing an account: a message line, then four text fields for number, name,
 * email and phone, then a save button. Each field gets its current value from the account held in
 * the view model's state and gets the matching view model setter to receive edits.
 */
package com.nordalio.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nordalio.model.DiagnosticModel
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.email
import nordalio.composeapp.generated.resources.name
import nordalio.composeapp.generated.resources.number
import nordalio.composeapp.generated.resources.phone
import nordalio.composeapp.generated.resources.save

/**
 * Edit account data
 */
@Composable
fun EditAccountScreen(viewModel: DiagnosticModel) {
    val state = viewModel.state
    Box() {
        // Read once per composition, so all four fields show values from the same account
        // snapshot.
        val account = state.value.accountEdit
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
        ) {
            MessageText(state.value.message, modifier = Modifier.padding(vertical = 4.dp))

            // FlowRow wraps the fields onto further rows when the width runs out.
            FlowRow(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
                // The setter is passed as a method reference, so edits go back through the view
                // model.
                InputTextField(Res.string.number, account.ident, viewModel::setAccountNumber, modifier = Modifier.padding(4.dp))
                InputTextField(Res.string.name, account.name, viewModel::setAccountName, modifier = Modifier.padding(4.dp))
                InputTextField(Res.string.email, account.email, viewModel::setAccountEmail, modifier = Modifier.padding(4.dp))
                InputTextField(Res.string.phone, account.phone, viewModel::setAccountPhone, modifier = Modifier.padding(4.dp))
            }
            ClickButton(Res.string.save, onClick = {}, icon = Icons.AutoMirrored.Filled.Send)

        }

    }
}
