/*
 * Renders a form for editing one person from the view model's state: first name, surname, date of
 * birth, gender, height, weight and a save button. Each field reads its value from
 * diagState.personEdit and sends every edit straight to a DiagnosticModel setter. The screen keeps
 * no state of its own and redraws when viewModel.state changes. Field widths come from the space
 * that BoxWithConstraints measures.
 */
package com.nordalio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.nordalio.data.GenderType
import com.nordalio.data.PersonEditData
import com.nordalio.model.DiagnosticModel
import org.jetbrains.compose.resources.stringResource
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.date_of_birth
import nordalio.composeapp.generated.resources.firstname
import nordalio.composeapp.generated.resources.gender_female
import nordalio.composeapp.generated.resources.gender_male
import nordalio.composeapp.generated.resources.save
import nordalio.composeapp.generated.resources.surname

@Composable
fun EditPersonScreen(viewModel: DiagnosticModel) {
    // The by delegate reads state.value, so reading it here makes this composition recompose
    // whenever the model publishes a new state.
    val diagState by viewModel.state
    BoxWithConstraints {
        // Half the available width minus 16dp lets two fields share a line. For example, a
        // maxWidth of 400dp gives 184dp, so the name fields get 184dp and the other fields are
        // capped at 180dp; 800dp gives 384dp, so the caps of 240dp and 180dp apply.
        val widthColumn = (maxWidth / 2) - 16.dp
        // Acts as minOf(widthColumn, 240.dp), so fields shrink on narrow screens but never grow
        // past the cap.
        val fieldWidthPerson: Dp = if (widthColumn < 240.dp) widthColumn else 240.dp
        val fieldWidthDOB: Dp = if (widthColumn < 180.dp) widthColumn else 180.dp
        val fieldWidthHW: Dp = if (widthColumn < 180.dp) widthColumn else 180.dp
        // Birth date, height and weight are read from the edit wrapper itself, while name and
        // gender come from its nested person.
        val person: PersonEditData = diagState.personEdit
        Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
            MessageText(diagState.message, modifier = Modifier.padding(vertical = 4.dp))
            // FlowRow wraps fields onto a new line when their fixed widths don't fit the row.
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(6.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                InputTextField(
                    Res.string.firstname,
                    person.person.firstname,
                    onValueChange = viewModel::setPersonFirstname,
                    modifier = Modifier.width(fieldWidthPerson).padding(4.dp),
                )
                InputTextField(
                    Res.string.surname,
                    person.person.surname,
                    onValueChange = viewModel::setPersonSurname,
                    modifier = Modifier.width(fieldWidthPerson).padding(4.dp),
                )
                InputTextField(
                    Res.string.date_of_birth,
                    person.birthDate,
                    onValueChange = viewModel::setPersonDateOfBirth,
                    modifier = Modifier.width(fieldWidthDOB).padding(4.dp),
                )
            }
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(6.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                Row(modifier = Modifier.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Selection compares the stored gender with each GenderType value, so if the
                    // stored value matches neither, both buttons show as unselected.
                    RadioButtonElement(stringResource(Res.string.gender_female),
                        person.person.gender == GenderType.Female.value,
                        modifier = Modifier.padding(horizontal = 4.dp),
                        onClick = {
                            viewModel.setPersonGender(GenderType.Female.value)
                        })
                    RadioButtonElement(stringResource(Res.string.gender_male),
                        person.person.gender == GenderType.Male.value,
                        modifier = Modifier.padding(horizontal = 4.dp),
                        onClick = {
                            viewModel.setPersonGender(GenderType.Male.value)
                        })
                }
                // The title resource is taken from the model's formatter rather than fixed here.
                // The empty lambda fills the fourth parameter with a no-op, and
                // KeyboardType.Decimal asks for a numeric keyboard with a decimal point.
                NumberTextField(viewModel.formatter.personHeightFieldTitleResource,
                    person.height,
                    onValueChange = viewModel::setPersonHeight,
                    { },
                    modifier = Modifier.width(fieldWidthHW).padding(4.dp),
                    KeyboardType.Decimal
                )
                NumberTextField(viewModel.formatter.personWeightFieldTitleResource,
                    person.weight,
                    onValueChange = viewModel::setPersonWeight,
                    { },
                    modifier = Modifier.width(fieldWidthHW).padding(4.dp),
                    KeyboardType.Decimal
                )
            }
            // Saving is left entirely to viewModel.savePerson; this screen does no validation
            // before the call.
            ClickButton(
                Res.string.save,
                viewModel::savePerson,
                icon = Icons.AutoMirrored.Filled.Send)
        }
    }
}
