package com.nordalio.model

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nordalio.Repository
import com.nordalio.data.Message
import com.nordalio.database.PersonEntity
import com.nordalio.database.TemplateEntity
import com.nordalio.internet.InternetHandler
import com.nordalio.pdf.PdfGenerator
import com.nordalio.pdf.TemplateDoc
import com.nordalio.pdf.TemplateReader
import kotlinx.coroutines.launch
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.loading_data
import nordalio.composeapp.generated.resources.no_internet_access
import nordalio.composeapp.generated.resources.uploading_data

/**
 * Guards skip uploads and syncs for test accounts and while a synchronization is running.
 */
class DiagnosticModel() : ViewModel(), Logger {
    private val _state = mutableStateOf(DiagnosticStatus())

    private val internetHandler = InternetHandler()

    val repository = Repository

    val logger: Logger
        get() = this


    fun uploadPerson(person: PersonEntity) {
        if (!isTestAccount && !_state.value.synchronizing) {
            if (!hasInternetAccess()) {
                // Without internet the user gets a message and nothing is launched.
                _state.value = _state.value.copy(message = Message(Res.string.no_internet_access))
                return
            }

            viewModelScope.launch {
                val statusCopy = _state.value.copy(
                    statusText = Res.string.uploading_data
                )
                _state.value = statusCopy
                try {
                    val personid = repository.uploadPerson(person, transferCredentials)
                    _state.value = _state.value.copy(
                        statusText = null,
                        persons = _state.value.persons.copy(listOf(personid))
                    )
                }
                catch (e : Exception) {
                    // The status text is cleared on failure as well, so the progress text does not
                    // stay visible.
                    _state.value = _state.value.copy(statusText = null)
                    errorHandler(e)
                }
            }
        }
    }

    fun startSilentSynchronize() {
        if (!isTestAccount && isLoginSuccess && !_state.value.synchronizing && internetHandler.hasInternetAccess()) {
            viewModelScope.launch {
                // While synchronizing is true, uploadPerson and further silent syncs are skipped;
                // both exits below reset it.
                _state.value = _state.value.copy(statusText = null, synchronizing = true)
                try {
                    // repeat until synchronize returns false
                    while (repository.synchronize(transferCredentials)) {
                    }
                    // Account and templates are reloaded only after the sync loop ends, so they
                    // include whatever it fetched.
                    val login = _state.value.login
                    val account = repository.getAccount(login)
                    val templates = repository.getTemplates(login.accountid)
                    _state.value = _state.value.copy(
                        synchronizing = false,
                        account = account,
                        templates = templates
                    )
                } catch (e: Exception) {
                    // A failed silent sync is only logged, not shown to the user.
                    _state.value = _state.value.copy(statusText = null, synchronizing = false)
                    log(getStackTrace(e, 2048))
                }
            }
        }
    }



    fun createPdf(pdfGenerator: PdfGenerator, template: TemplateEntity?) {
        expandMenu(false)
        // Chart and person are read before launching, so the PDF uses the state at call time even
        // if it changes meanwhile.
        val chart = _state.value.chart
        val person = _state.value.persons.current?.person
        val statusCopy = _state.value.copy(
            statusText = Res.string.loading_data
        )
        _state.value = statusCopy
        viewModelScope.launch {
            try {
                // filename = creation date + surname + firstname
                var filename =
                    formatter.formatDateTimeForFilename(chart.diagnostic.creation)
                // Parts are joined with no separator; a null surname or firstname is left out.
                person?.surname?.let { filename += it }
                person?.firstname?.let { filename += it }
                val doc : TemplateDoc
                val templateReader = TemplateReader()
                // Without a stored template, the bundled default template file is used.
                if (template == null)
                    doc = templateReader.readTemplate("files/Template1.json")
                else
                    doc = templateReader.buildTemplate(template.content)
                val pdf = pdfGenerator.generatePdf(this@DiagnosticModel, chart, doc, filename)
                pdfGenerator.sharePdf(pdf)
                _state.value = _state.value.copy(statusText = null)
            } catch (e: Exception) {
                errorHandler(e)
            }
        }
    }


}
