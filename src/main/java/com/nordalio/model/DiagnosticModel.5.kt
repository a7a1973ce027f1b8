package com.nordalio.model

import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.nordalio.Repository
import com.nordalio.data.AccountEditData
import com.nordalio.data.LogData
import com.nordalio.data.LoginData
import com.nordalio.data.Message
import com.nordalio.data.MfdException
import com.nordalio.data.PersonListData
import com.nordalio.database.PersonEntity
import kotlin.random.Random
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.err_missing_email
import nordalio.composeapp.generated.resources.err_missing_password
import nordalio.composeapp.generated.resources.exception
import nordalio.composeapp.generated.resources.loading_data
import nordalio.composeapp.generated.resources.login_error
import nordalio.composeapp.generated.resources.login_successfull

class DiagnosticModel(val navController: NavHostController,
                      val repository: Repository,
                      private val _state: MutableState<DiagnosticStatus>,
                      private var formatter: Formatter): ViewModel(), Logger {


    fun handleTimerSimulators() {

        // timer for simulating line data - only for test account

        if (!isTestAccount()) {
            return
        }
        val chart = _state.value.chart
        val load = chart.load
        if (load != null) {
            val time = getCurrentDurationDec()
            // A last load value of 0 counts as a collapse. The base value is then taken at 0
            // percent instead of following elapsed time.
            val collapse = load.values.lastOrNull()?.value == 0
            // For example, a time of 75 gives 0.5.
            val percent = if (collapse) 0f else time.toFloat() / 150f
            var dev = getMoxyBaseValueForPercent(percent)
            for (line in chart.lines) {
                if (line.sensorAddress == "LEFT") {
                    // dev carries over between lines. With LEFT before RIGHT, LEFT aims 20 below
                    // the base value and RIGHT aims back at the base.
                    dev -= 20
                } else if (line.sensorAddress == "RIGHT") {
                    dev += 20
                } else {
                    continue
                }
                val rand = Random.nextInt(0, 100)
                val step = Random.nextInt(0, 7)
                // Each step moves the value toward the target or away from it. With prc 55 (rand
                // 0..99) it moves toward the target 56% of the time; with prc 80 it does so 81% of
                // the time. The step is 0..6.
                val diff = line.currentValue - dev
                // In a collapse, lines below 550 are pulled more strongly toward the target.
                val prc = if (collapse && line.currentValue < 550) 80 else 55
                val delta = if (diff > 0) {
                    if (rand > prc) step else -step
                } else {
                    if (rand > prc) -step else step
                }
                sensorValueChanged(line.sensorAddress, line.currentValue + delta)
            }
        }
    }

    fun handleTimerInterval(): Boolean {

        // timer to update remaining auto switch time and calls auto switch function

        var measureEnds = false
        if (_state.value.measureRunning) {
            val chart = _state.value.chart
            val load = chart.load
            if (load != null && load.automatic.isNotEmpty()) {
                val minutes = getNextAutoTime(load)
                // When no time remains, the countdown text is empty.
                val newValue = if (minutes > 0) formatter.formatDuration(minutes, chart.durationUnit) else ""
                // The state is written only when the countdown text changes. The auto switch below
                // is still checked on every tick.
                if (newValue != load.countDown) {
                    // write back to state
                    val time = getCurrentDurationDec()
                    var lastBeep = load.lastBeep
                    // The beep sounds only while 6 to 30 minutes remain, and at most once every 10
                    // time units. lastBeep is stored so this limit holds across ticks.
                    if (minutes in 6..30) {
                        if (time - lastBeep >= 10) {
                            beepForSwitch(false)
                            lastBeep = time
                        }
                    }
                    _state.value = _state.value.copy(
                        chart = chart.copy(
                            load = load.copy(
                                countDown = newValue,
                                lastBeep = lastBeep
                            )
                        )
                    )

                }
                val autoSwitch = getAutoSwitch(load)
                if (autoSwitch != null) {
                    autoSwitchLoad(load, autoSwitch)
                }
            }
        } else {
            // Returns true only when no measurement is running, so the caller can stop the timer.
            measureEnds = true
        }
        return measureEnds
    }

    fun errorHandler(exc: Throwable, textKey: StringResource? = null, writeLog: Boolean = true) {

        // exception handler

        if (writeLog) {
            // The log entry is limited to the first 2048 characters of the stack trace.
            log(getStackTrace(exc, 2048))
        }
        // An MfdException already carries its user-facing message, so the exception is not stored
        // in throwing.
        if (exc is MfdException) {
            _state.value = _state.value.copy(
                loading = null,
                message = exc.userMessage, volatileMessage = false)
        } else {
            // Without a textKey, the generic exception title is used. The detail text is cut to
            // 100 characters.
            val title = textKey ?: Res.string.exception
            _state.value = _state.value.copy(
                loading = null,
                volatileMessage = false,
                message = Message(title, cutString(exc.message ?: exc.toString(), 100), true),
                throwing = exc
            )
        }
    }

    /**
     * Returns an empty string for null. When len is given, the result holds at most len
     * characters.
     */
    fun getStackTrace(exc: Throwable?, len: Int? = null): String {
        if (exc == null) {
            return ""
        }
        val stack = exc.stackTraceToString()
        return if (len != null && stack.length > len) {
            stack.substring(0, len)
        } else {
            stack
        }
    }



    fun onAccountDetail() {

        // set output focus on account detail page

        navController.navigate("AccountDetail")

    }

    fun startLogin() {

        // fill login screen and navigate to it

        expandMenu(false)
        val loginEdit = LoginData(email = "", password = "")
        _state.value = _state.value.copy(message = null, loginEdit = loginEdit)
        navController.navigate("Login")
    }

    fun setLoginEmail(text: String) {
        var loginEdit = _state.value.loginEdit
        loginEdit = loginEdit.copy(email = text)
        _state.value = _state.value.copy(message = null, loginEdit = loginEdit)
    }

    fun setLoginPassword(text: String) {
        var loginEdit = _state.value.loginEdit
        loginEdit = loginEdit.copy(password = text)
        _state.value = _state.value.copy(message = null, loginEdit = loginEdit)
    }

    fun doLogin() {

        // execute login and generate account entity as response

        val loginEdit = _state.value.loginEdit
        val email = loginEdit.email.trim()
        val password = loginEdit.password.trim()
        // The checks use trimmed values, so whitespace alone counts as missing.
        if (email.isEmpty()) {
            _state.value = _state.value.copy(
                message = Message(Res.string.err_missing_email, true))
            return
        }
        if (password.isEmpty()) {
            _state.value = _state.value.copy(
                message = Message(Res.string.err_missing_password, true))
            return
        }

        log("try login as $email")

        viewModelScope.launch {
            try {

                // login

                val client = _state.value.client
                _state.value = _state.value.copy(
                    loading = Res.string.loading_data
                )
                // If runLogin returns null, the coroutine ends here and later steps are skipped.
                val login = repository.runLogin(email, password, client.id) ?: return@launch
                log("logged in as ${login.id}")

                // get account entity

                val account = repository.getAccount(login)

                // user entity

                val user = repository.getUser(login)

                // fill persons

                val persons = repository.getLastUsedPersons(account.id)

                // write status

                _state.value = _state.value.copy(
                    loading = null,
                    message = Message(Res.string.login_successfull, false),
                    login = login,
                    account = account,
                    user = user,
                    loginEdit = LoginData(),
                    personList = PersonListData(persons),
                    chart = createChart(PersonEntity(), false),
                    logData = LogData()
                )

                // switch to account data page

                navController.navigate("AccountDetail") {
                    // Persons stays on the back stack, so going back from AccountDetail returns
                    // there.
                    popUpTo("Persons") { inclusive = false }
                }


            } catch (e: Exception) {
                // Any failure in login or in loading account, user or persons is shown under the
                // login error title.
                errorHandler(e, Res.string.login_error)
            }
        }
    }

    fun startEditAccount() {

        // fill edit account screen and navigate to it

        expandMenu(false)
        val account = _state.value.account
        val accountEdit = AccountEditData(
            id = account.id,
            name = account.name,
            email = account.email,
            phone = account.phone ?: "",
            address = account.address ?: "",
        )
        _state.value = _state.value.copy(message = null, accountEdit = accountEdit)
        navController.navigate("EditAccount")
    }

    fun setAccountNumber(text: String) {
        var edit = _state.value.accountEdit
        edit = edit.copy(id = text)
        _state.value = _state.value.copy(message = null, accountEdit = edit)
    }

    fun setAccountName(text: String) {
        var edit = _state.value.accountEdit
        edit = edit.copy(name = text)
        _state.value = _state.value.copy(message = null, accountEdit = edit)
    }

    fun setAccountEmail(text: String) {
        var edit = _state.value.accountEdit
        edit = edit.copy(email = text)
        _state.value = _state.value.copy(message = null, accountEdit = edit)
    }



}
