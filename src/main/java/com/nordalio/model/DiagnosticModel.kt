package com.nordalio.model

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.nordalio.Repository
import com.nordalio.ble.BleHandler
import com.nordalio.data.LoginStatus
import com.nordalio.data.Message
import com.nordalio.data.PersonListData
import com.nordalio.data.SensorData
import com.nordalio.data.SensorKind
import com.nordalio.database.AppDatabase
import com.nordalio.database.PersonEntity
import com.nordalio.database.TEST_ACCOUNT_ID
import com.nordalio.database.UserEntity
import com.nordalio.internet.InternetHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.plus
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.account_expired
import nordalio.composeapp.generated.resources.account_expires_soon
import nordalio.composeapp.generated.resources.account_expiry_mising
import nordalio.composeapp.generated.resources.error_on_server_access
import nordalio.composeapp.generated.resources.loading_data
import nordalio.composeapp.generated.resources.login_requested
import nordalio.composeapp.generated.resources.need_update
import nordalio.composeapp.generated.resources.no_internet_access
import nordalio.composeapp.generated.resources.outdated_last_login_check
import nordalio.composeapp.generated.resources.test_account_in_use

class DiagnosticModel(private val database: AppDatabase, val bleHandler: BleHandler, val internetHandler: InternetHandler, val navController: NavHostController) : ViewModel(), Logger {
	val repository: Repository
	private val _state: MutableState<DiagnosticStatus>
	private var timerJob: Job? = null
	private var simulatorJob: Job? = null
	private var formatter: Formatter
	private var domain: DomainModel
	private var measure: MeasureModel

	init {
		// Repository is built first because log and logException delegate to it; logging before
		// this line would reach an unassigned field.
		repository = Repository(database, logger)
		_state = mutableStateOf(DiagnosticStatus())
		formatter = FormatterIso()
		domain = DomainModel5Zones(this)
		measure = MeasureModel5Min()
		log("init application")
		bleHandler.setModel(this)
		val chart = createChart(PersonEntity(), false)
		// Shows loading text and an empty-person chart until the startup coroutine fills the
		// state.
		_state.value = _state.value.copy(loadingText = Res.string.loading_data, message = null, chart = chart)

		// on startup: analyze context
		viewModelScope.launch {
			try {
				repository.cleanUpLogging()
				var message: Message? = null
				val client = repository.getClient()
				var login = repository.getLogin()
				val settings = repository.getSettings()
				var account = repository.getAccount(login)
				var user: UserEntity = repository.getUser(login)

				try {
					if (internetHandler.hasInternetAccess()) {
						// update login from server
						login = repository.checkLogin(login, client.id)
					}
					else {
						// from actual login entity
						login = repository.checkLoginOffline(login)
						message = Message(Res.string.no_internet_access)
					}
				}
				catch (ex: Exception) {
					logException("check login ${login.id}", ex)
					// The error is recorded on the login, yet the offline check still runs so the
					// stored login decides access.
					login = login.copy(checkStatus = LoginStatus.Error.value, checkError = ex.message)
					message = Message(Res.string.error_on_server_access, cutString(ex.message ?: ex.toString(), 100), isRed = true)
					login = repository.checkLoginOffline(login)
				}
				// The server check may move the login to another account, so account and user are
				// reloaded to match.
				if (login.accountid != account.id) {
					account = repository.getAccount(login)
					user = repository.getUser(login)
				}
				// An update request replaces any earlier message, including a server error.
				if (login.checkStatus == LoginStatus.NeedUpdate.value) {
					message = Message(Res.string.need_update)
				}
				val persons = repository.getLastUsedPersons(account.id)

				// wrap the stored sensor entities as sensor data
				val simulators = repository.getStoredSensors()
				val sensors = ArrayList<SensorData>()
				for (simulator in simulators) {
					sensors.add(SensorData(simulator, false))
				}
				// Only selected Bluetooth LE sensors connect, and only when BLE exists, sensors
				// are stored and permission is granted.
				if (bleHandler.isBleImplemented() && sensors.isNotEmpty() && bleHandler.isPermissionGranted()) {
					// connect BLE sensors
					for (sensor in simulators) {
						if (sensor.selected && sensor.kind == SensorKind.BLUETOOTHLE.value) {
							bleHandler.connect(sensor.address)
						}
					}
				}

				// collect user templates
				val templates = repository.getTemplates(login.accountid)

				// account checks
				val validUntil = account.valid
				val currentDate = repository.getCurrentDate()
				// Account checks run only when nothing earlier set a message, so an offline,
				// server-error or update notice hides expiry warnings.
				if (message == null) {
					if (login.accountid == TEST_ACCOUNT_ID) {
						// For the test account, an outdated last check is reported with the
						// validity date, or an empty date when none is set.
						message = if (login.checkError != null && login.checkError.startsWith("outdated last check")) {
							Message(Res.string.outdated_last_login_check, if (validUntil == null) "" else LocaleHelper.formatDate(validUntil))
						}
						else {
							Message(Res.string.test_account_in_use)
						}
					}
					else if (validUntil == null) {
						message = Message(Res.string.account_expiry_mising, isRed = true)
					}
					else if (validUntil < currentDate) {
						message = Message(Res.string.account_expired, LocaleHelper.formatDate(validUntil), isRed = true)
					}
					else if (validUntil < currentDate.plus(7, DateTimeUnit.DAY)) {
						message = Message(Res.string.account_expires_soon, LocaleHelper.formatDate(validUntil))
					}
				}

				var simulatorSensors = createSimulatorSensors()

				// update model on success
				_state.value = _state.value.copy(
					loadingText = null, message = message,
					client = client, login = login, settings = settings, user = user, account = account,
					persons = PersonListData(persons), sensors = sensors, simulatorSensors = simulatorSensors,
					templates = templates
				)
				startSilentSynchronize()
				if (login.checkStatus == LoginStatus.NeedPwLogin.value) {
					message = Message(Res.string.login_requested)
					// Persons stays on the back stack below Login.
					navController.navigate("Login") { popUpTo("Persons") { inclusive=false } }
				}
			}
			catch (ex: Exception) {
				// Any startup failure skips the state update above, so loading fields keep their
				// initial values here.
				errorHandler(ex)
			}
		}
	}

	// region *** log functions ***

	val logger: Logger
		get() = this

	override fun log(text: String) {
		repository.log(text)
	}

	override fun logException(text: String, exc: Throwable) {
		repository.logException(text, exc)
	}

	// endregion

}
