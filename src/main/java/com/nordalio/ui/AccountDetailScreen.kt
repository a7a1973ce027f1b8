/*
 * Shows an account's details from a DiagnosticModel's state. It shows a message line, then name
 * and email rows. For accounts that are not test accounts, it also shows phone, validity date and
 * a synchronization control. The last synchronization time and result appear only once a
 * synchronization timestamp is positive. Every value is read from the model on each composition.
 * The screen only displays data and starts synchronization through the model.
 */
package com.nordalio.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nordalio.model.DiagnosticModel
import org.jetbrains.compose.resources.stringResource
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.email
import nordalio.composeapp.generated.resources.last_synchronization
import nordalio.composeapp.generated.resources.name
import nordalio.composeapp.generated.resources.phone
import nordalio.composeapp.generated.resources.start_synchronization
import nordalio.composeapp.generated.resources.synchronization_running
import nordalio.composeapp.generated.resources.test_account
import nordalio.composeapp.generated.resources.valid_until

@Composable
fun AccountDetailScreen(viewModel: DiagnosticModel)
{
	val state = viewModel.state
	val account = state.value.account
	// This one flag decides two things: whether the name is replaced by the test-account label,
	// and whether the phone, validity and synchronization rows are hidden.
	val isTest = viewModel.isTestAccount()

	Box {
		Column(
			modifier = Modifier
				.fillMaxWidth()
				.padding(8.dp)
		) {
			MessageText(state.value.message, Modifier.padding(vertical = 4.dp))
			val accountName = if (isTest) stringResource(Res.string.test_account) else state.value.account.name
			Row(
				modifier = Modifier
					.fillMaxWidth()
					.padding(8.dp)
			) {
				// Weights 0.3 and 0.7 split the row's width after padding into a label column and
				// a value column. The same split repeats in the next three rows.
				Text(stringResource(Res.string.name) + ":", Modifier.weight(0.3f))
				Text(accountName, Modifier.weight(0.7f))
			}
			Row(
				modifier = Modifier
					.fillMaxWidth()
					.padding(8.dp)
			) {
				Text(stringResource(Res.string.email) + ":", Modifier.weight(0.3f))
				Text(account.email, Modifier.weight(0.7f))
			}
			if (!isTest)
			{
				Row(
					modifier = Modifier
						.fillMaxWidth()
						.padding(8.dp)
				) {
					Text(stringResource(Res.string.phone) + ":", Modifier.weight(0.3f))
					// A null phone shows as an empty value, but its row and label still appear.
					Text(account.phone ?: "", Modifier.weight(0.7f))
				}
				Row(
					modifier = Modifier
						.fillMaxWidth()
						.padding(8.dp)
				) {
					Text(stringResource(Res.string.valid_until) + ":", Modifier.weight(0.3f))
					Text(viewModel.formatDate(account.valid), Modifier.weight(0.7f))
				}
				Row(
					modifier = Modifier
						.fillMaxWidth()
						.padding(8.dp)
				) {
					// While a synchronization runs, the button is replaced by status text, so
					// another run cannot be started from here.
					if (viewModel.isSynchronizing())
					{
						Text(stringResource(Res.string.synchronization_running))
					} else
					{
						// Without internet access the button stays visible but is disabled.
						ClickButton(
							Res.string.start_synchronization,
							viewModel::startSynchronize,
							icon = Icons.Filled.Refresh,
							enabled = viewModel.hasInternetAccess()
						)
					}
				}
			}
			// A timestamp of zero or below is taken as never synchronized. This block sits outside
			// the test-account check, so test accounts see it too.
			if (account.lastSynchronize > 0)
			{
				Row(
					modifier = Modifier
						.fillMaxWidth()
						.padding(8.dp)
				) {
					// These rows split their width evenly, 0.5 and 0.5.
					Text(stringResource(Res.string.last_synchronization) + ":", Modifier.weight(0.5f))
					Text(viewModel.formatDateTime(account.lastSynchronize), Modifier.weight(0.5f))
				}
				Row(
					modifier = Modifier
						.fillMaxWidth()
						.padding(8.dp)
				) {
					// The stored result text is shown unlabelled across the full row.
					Text(account.lastSyncResult)
				}
			}
		}
	}
}
