package com.nordalio.model

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.nordalio.Repository
import com.nordalio.data.PersonEditData
import com.nordalio.data.PersonWithDiagnostics
import com.nordalio.database.PersonEntity
import kotlinx.coroutines.launch

class DiagnosticModel(val navController: NavHostController,
                      val repository: Repository,
                      internal val _state: MutableState<DiagnosticStatus>,
): ViewModel(), Logger
{
 private var formatter: Formatter = DefaultFormatter()

 fun setAccountPhone(text: String)
 {
     // Every edit clears error, so a stale message disappears once the user types.
     val accountEdit = _state.value.accountEdit.copy(phone = text)
     _state.value = _state.value.copy(error = null, accountEdit = accountEdit)
 }

 fun setAccountAddress(text: String)
 {
     val accountEdit = _state.value.accountEdit.copy(address = text)
     _state.value = _state.value.copy(error = null, accountEdit = accountEdit)
 }

 fun setPersonSearchText(text: String)
 {
     val personSearch = _state.value.persons
     // Equal text returns early, so repeated input with no change never queries the repository
     // again.
     if(personSearch.text != text)
     {
         _state.value = _state.value.copy(error = null, persons = personSearch.copy(text = text))
         // Empty text clears only the text and leaves the previous result list in place.
         if(text.isNotEmpty())
         {
             viewModelScope.launch { try {
                 val results = repository.getPersons(getAccountId(), text)
                 // Results are written over the persons snapshot read before the query, with the
                 // text set again.
                 _state.value = _state.value.copy(message = null, error = null, persons = personSearch.copy(list = results, text = text))
             }
             catch(ex: Exception)
             {
                 errorHandler(ex)
             }
             }
         }
     }
 }

 fun getAccount() = _state.value.account
 fun getAccountId() = getAccount().id

 fun startAddPerson()
 {
     _state.value = _state.value.copy(error = null, personEdit = PersonEditData())
     navController.navigate("EditPerson")
 }

 fun startEditPerson(person: PersonEntity)
 {
     // Dates and measures are turned into text for the form fields, and any open date picker is
     // closed.
     _state.value = _state.value.copy(error = null, showDatePicker = false, personEdit = PersonEditData(person, formatter.formatDate(person.dob), formatter.formatPersonHeight(person.height), formatter.formatPersonWeight(person.weight)))
     navController.navigate("EditPerson")
 }

 fun startEditPerson()
 {
     val currentPerson = _state.value.persons.current
     // With no current person this does nothing and does not navigate.
     if(currentPerson != null)
         startEditPerson(currentPerson.person)
 }

 fun setPersonSurname(text: String)
 {
     val person = _state.value.personEdit
     val personUpdate = person.copy(person = person.person.copy(surname = text))
     _state.value = _state.value.copy(error = null, personEdit = personUpdate)
 }

 fun setPersonFirstname(text: String)
 {
     val person = _state.value.personEdit
     val personUpdate = person.copy(person = person.person.copy(firstname = text))
     _state.value = _state.value.copy(error = null, personEdit = personUpdate)
 }

 fun setPersonDateOfBirth(text: String)
 {
     // Birth date, height and weight are kept as raw text in the edit data; the person entity is
     // not changed here.
     val person = _state.value.personEdit
     _state.value = _state.value.copy(error = null, personEdit = person.copy(dob = text))
 }

 fun setPersonHeight(text: String)
 {
     val person = _state.value.personEdit
     _state.value = _state.value.copy(error = null, personEdit = person.copy(height = text))
 }

 fun setPersonWeight(text: String)
 {
     val person = _state.value.personEdit
     _state.value = _state.value.copy(error = null, personEdit = person.copy(weight = text))
 }

 fun setPersonGender(text: String)
 {
     val person = _state.value.personEdit
     val personUpdate = person.copy(person = person.person.copy(gender = text))
     _state.value = _state.value.copy(error = null, personEdit = personUpdate)
 }

 @Composable
 fun getGenderText(gender: String?) = formatter.getGenderText(gender)

 @Composable
 fun getPersonHeightText(height: Int?) = formatter.getPersonHeightText(height)

 @Composable
 fun getPersonWeightText(weight: Int?) = formatter.getPersonWeightText(weight)

 // The unit comes from the current chart, not from the caller.
 fun formatDuration(time: Int): String = formatter.formatDuration(time, getChart().durationUnit)

 fun openPersonDetails(person: PersonEntity)
 {
     val personSearch = _state.value.persons
     viewModelScope.launch { try
    {
         val diagnostics = repository.getDiagnosticsForPerson(person.id)
         // Navigation happens only after diagnostics load; on failure errorHandler runs and the
         // screen stays.
         _state.value = _state.value.copy(message = null, error = null, persons = personSearch.copy(current = PersonWithDiagnostics(person, diagnostics)))
         navController.navigate("PersonDetail")
     }
    catch(ex: Exception)
    {
        errorHandler(ex)
    }
     }
 }

 fun getCurrentPerson(): PersonEntity? = _state.value.persons.current?.person

}
