/*
 * Renders a login form from the model's current state and sends every user action back to the
 * model. The email and password fields show values from state.loginEdit and report each edit
 * through the model's setters. The button triggers the model's login, and a message line above the
 * fields shows state.message.
 */
package com.nordalio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.nordalio.model.DiagnosticModel
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.email
import nordalio.composeapp.generated.resources.login
import nordalio.composeapp.generated.resources.password

@Composable
fun LoginScreen(
    viewModel: DiagnosticModel
) {
    // Reading through the by delegate during composition makes this screen recompose whenever the
    // model replaces its state value.
    val state by viewModel.state
    Box {
        // The fields display only what the model stores, so typed text appears once the setter
        // updates state.
        val loginEdit = state.loginEdit
        Column(
            modifier=Modifier.fillMaxWidth().padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            MessageText(state.message, modifier = Modifier.padding(vertical = 4.dp))
            // FlowRow puts the two fields side by side and wraps the second onto a new line when
            // the width is too narrow.
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(8.dp)
            ) {
                InputTextField(
                    Res.string.email, loginEdit.email, {
                        viewModel.setLoginEmail(it)
                    }, keyboardType = KeyboardType.Email,
                    modifier = Modifier.padding(4.dp)
                )
                // The visual transformation only masks what is drawn, so the model receives and
                // keeps the typed password as entered.
                InputTextField(
                    Res.string.password, loginEdit.password, {
                        viewModel.setLoginPassword(it)
                    }, keyboardType = KeyboardType.Password,
                    modifier = Modifier.padding(4.dp),
                    visualTransformation = PasswordVisualTransformation()
                )
            }
            // The method reference makes each click call doLogin on the model with no arguments
            // from this screen.
            ClickButton(
                stringResource = Res.string.login,
                onClick = viewModel::doLogin,
                icon = Icons.AutoMirrored.Filled.Send
            )
        }
    }
}
