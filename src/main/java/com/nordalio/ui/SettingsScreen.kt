/*
 * Renders a scrollable settings page from a DiagnosticModel, showing a status message, the version
 * string, log buttons, and label-and-button rows for user and account. Each part reads the model's
 * current state.value when it composes. Buttons receive method references on the model, so every
 * click is handled there rather than in this screen. When the model reports a test account, fixed
 * resource strings replace the real user and account names.
 */
package com.nordalio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.nordalio.model.DiagnosticModel
import org.jetbrains.compose.resources.stringResource
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.account
import nordalio.composeapp.generated.resources.show_last_error
import nordalio.composeapp.generated.resources.show_logfile
import nordalio.composeapp.generated.resources.test_account
import nordalio.composeapp.generated.resources.test_user
import nordalio.composeapp.generated.resources.user

@Composable
fun SettingsScreen(viewModel: DiagnosticModel) {
    val state = viewModel.state
    ScreenVerticalScrollable {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment  = Alignment.Start,
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
        ) {
            MessageText(state.value.message, modifier = Modifier.padding(0.dp, 4.dp))
            // Asked of the model on every recomposition and shown bold, centred in its own row.
            val version = viewModel.getVersionInfo()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                Text(version, fontWeight = FontWeight.Bold)
            }
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
            ) {
                // Log buttons
                if (state.value.exception != null) {
                    // This button appears only while the state holds an exception; the logfile
                    // button beside it is always shown.
                    ClickButton(
                        Res.string.show_last_error,
                        viewModel::showLastError,
                        Modifier.padding(4.dp)
                    )
                }
                ClickButton(Res.string.show_logfile, viewModel::showLogfile, Modifier.padding(4.dp))
            }
            // Both rows reuse these two modifiers, so labels and buttons keep the same 0.3 to 0.7
            // proportion and line up across rows.
            val col1Mod = Modifier.weight(0.3f)
            val col2Mod = Modifier.weight(0.7f)
            // Logged in user
            val userName = if (viewModel.isTestAccount())
                // For a test account the stored user name is ignored and a fixed localized label
                // is shown instead.
                stringResource(Res.string.test_user)
            else state.value.user.name
            Row(
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The colon is appended to the localized label text.
                Text(
                    stringResource(Res.string.user) + ":",
                    col1Mod
                )
                // Tapping the user name starts the login flow.
                SettingsButton(userName, viewModel::startLogin, col2Mod)
            }

            // Account name
            val accountName = if (viewModel.isTestAccount())
                // The account row uses the same test-account check, so both rows switch together.
                stringResource(Res.string.test_account)
            else state.value.account.name
            Row(
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    stringResource(Res.string.account) + ":",
                    col1Mod
                )
                // Tapping the account name calls onAccountDetail on the model.
                SettingsButton(
                    accountName,
                    viewModel::onAccountDetail,
                    col2Mod
                )
            }
        }
    }
}
