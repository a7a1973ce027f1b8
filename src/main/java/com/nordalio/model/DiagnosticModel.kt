/*
 * Runs the whole diagnostic app from one view model that keeps all screen state in a single
 * Compose MutableState of DiagnosticStatus; each action writes a changed copy so observers
 * recompose. Startup reads client, login, account, sensors and templates through Repository,
 * checks the login online or offline and connects selected BLE sensors. Sensor callbacks update
 * the live chart lines, and timer coroutines drive load countdowns and simulated values during a
 * measurement. A pipeline of prepare functions derives axes, averages, load curves and zones
 * whenever a chart is built or loaded. Thresholds, synchronisation, uploads, PDF export, CSV
 * import and logging reuse the same state and Repository.
 */
package com.nordalio.model

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.nordalio.Repository
import com.nordalio.synchronize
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.nordalio.getPlatform
import com.nordalio.ui.Screen
import org.jetbrains.compose.resources.stringResource
import nordalio.composeapp.generated.resources.version_info
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import com.nordalio.data.ActionData
import com.nordalio.platform
import nordalio.composeapp.generated.resources.edit_data
import nordalio.composeapp.generated.resources.import_idag_csv
import nordalio.composeapp.generated.resources.manual_main_link
import nordalio.composeapp.generated.resources.manual_sensors_link
import nordalio.composeapp.generated.resources.manual_settings_link
import nordalio.composeapp.generated.resources.remove_diagnostic
import nordalio.composeapp.generated.resources.remove_person
import nordalio.composeapp.generated.resources.remove_sensor
import nordalio.composeapp.generated.resources.show_manual
import com.nordalio.data.TemplateType
import com.nordalio.database.SensorEntity
import com.nordalio.pdf.rememberPdfGenerator
import kotlinx.coroutines.delay
import kotlinx.datetime.LocalDate
import nordalio.composeapp.generated.resources.create_pdf
import nordalio.composeapp.generated.resources.pdf
import com.nordalio.data.AccountEditData
import com.nordalio.data.LogData
import com.nordalio.data.LoginData
import com.nordalio.data.MfdException
import kotlin.random.Random
import org.jetbrains.compose.resources.StringResource
import nordalio.composeapp.generated.resources.err_missing_email
import nordalio.composeapp.generated.resources.err_missing_password
import nordalio.composeapp.generated.resources.exception
import nordalio.composeapp.generated.resources.login_error
import nordalio.composeapp.generated.resources.login_successfull
import com.nordalio.data.PersonEditData
import com.nordalio.data.PersonWithDiagnostics
import com.nordalio.PermissionType
import com.nordalio.PermissionsManager
import nordalio.composeapp.generated.resources.ble_scan
import nordalio.composeapp.generated.resources.err_invalid_dob
import nordalio.composeapp.generated.resources.err_missing_firstname
import nordalio.composeapp.generated.resources.err_missing_surname
import nordalio.composeapp.generated.resources.person_was_saved
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.nordalio.data.SensorType
import org.jetbrains.compose.resources.getString
import nordalio.composeapp.generated.resources.*
import com.nordalio.data.ChartData
import com.nordalio.data.LineData
import com.nordalio.data.LoadCurve
import com.nordalio.data.LoadData
import com.nordalio.database.PointEntity
import com.nordalio.data.DiagnosticType
import com.nordalio.data.UnitData
import com.nordalio.database.CurveEntity
import com.nordalio.database.DiagnosticEntity
import nordalio.composeapp.generated.resources.account_expired_no_measuring
import nordalio.composeapp.generated.resources.ergometer
import nordalio.composeapp.generated.resources.free_load
import nordalio.composeapp.generated.resources.login_expired_no_measuring
import nordalio.composeapp.generated.resources.treadmill
import com.nordalio.data.DiagramPositions
import com.nordalio.data.LoadEditData
import com.nordalio.data.AddCurveItem
import nordalio.composeapp.generated.resources.compare_curves_added
import com.nordalio.data.LoadPoint
import com.nordalio.data.ThresholdEditData
import com.nordalio.data.ThresholdType
import com.nordalio.database.ThresholdEntity
import com.nordalio.data.ZoneType
import nordalio.composeapp.generated.resources.basic_endurance1_shortcut
import nordalio.composeapp.generated.resources.basic_endurance2_shortcut
import nordalio.composeapp.generated.resources.basic_endurance_shortcut
import nordalio.composeapp.generated.resources.basic_endurance_step
import nordalio.composeapp.generated.resources.development_range_shortcut
import nordalio.composeapp.generated.resources.err_invalid_heartrate
import nordalio.composeapp.generated.resources.err_invalid_load
import nordalio.composeapp.generated.resources.err_invalid_time
import nordalio.composeapp.generated.resources.individual_anaerobic_begin
import nordalio.composeapp.generated.resources.individual_anaerobic_begin_shortcut
import nordalio.composeapp.generated.resources.individual_anaerobic_end
import nordalio.composeapp.generated.resources.individual_anaerobic_end_shortcut
import nordalio.composeapp.generated.resources.individual_anaerobic_threshold
import nordalio.composeapp.generated.resources.individual_anaerobic_threshold_shortcut
import nordalio.composeapp.generated.resources.maximum_load
import nordalio.composeapp.generated.resources.maximum_load_shortcut
import nordalio.composeapp.generated.resources.minimum_load
import nordalio.composeapp.generated.resources.minimum_load_shortcut
import nordalio.composeapp.generated.resources.regenerative_range_end
import nordalio.composeapp.generated.resources.regenerative_range_shortcut
import nordalio.composeapp.generated.resources.unknown
import androidx.compose.material.MaterialTheme
import com.nordalio.ui.DiagramSettings
import org.jetbrains.compose.resources.imageResource
import nordalio.composeapp.generated.resources.load_collapse_shortcut
import nordalio.composeapp.generated.resources.logo
import nordalio.composeapp.generated.resources.synchronization_done
import nordalio.composeapp.generated.resources.synchronization_running
import nordalio.composeapp.generated.resources.uploading_data
import com.nordalio.database.TemplateEntity
import com.nordalio.pdf.PdfGenerator
import com.nordalio.pdf.TemplateDoc
import com.nordalio.pdf.TemplateReader
import androidx.compose.ui.graphics.ImageBitmap
import org.jetbrains.compose.resources.decodeToImageBitmap
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import com.nordalio.data.TransferCredentials
import com.nordalio.database.LoggingEntity
import kotlinx.datetime.minus
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.dialogs.FileKitMode
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.openFilePicker
import nordalio.composeapp.generated.resources.diagnostic_already_exists
import nordalio.composeapp.generated.resources.diagnostic_was_saved
import nordalio.composeapp.generated.resources.no_person_data_found
import nordalio.composeapp.generated.resources.person_and_diagnostic_saved

/**
 * Added to a midnight timestamp by showLogfile and stepLogs, so each log view covers one day of
 * entries.
 */
private const val DAY = 86400L  // seconds per day

/**
 * The model is its own Logger: logger returns this, log writes through Repository, and BleHandler
 * is given this model in init. Navigation uses route strings such as "Persons", "Diagram" and
 * "EditPerson".
 */
class DiagnosticModel(private val database: AppDatabase, val bleHandler: BleHandler, val internetHandler: InternetHandler, val navController: NavHostController) : ViewModel(), Logger {
	/**
	 * Holds all storage and server access; each load, save, upload and synchronize call below goes
	 * through it.
	 */
	val repository: Repository
	/**
	 * Single source of truth for the UI. Updates replace the whole value with a copy, and
	 * coroutines read _state.value again after suspending so they do not overwrite newer fields.
	 */
	internal val _state: MutableState<DiagnosticStatus>
	/**
	 * At most one countdown loop runs at a time, because startTimer cancels the previous job
	 * before it launches a new one.
	 */
	private var timerJob: Job? = null
	/**
	 * Job of the simulator loop; startSimulator replaces it and stopSimulator or onStopMeasure
	 * cancels it.
	 */
	private var simulatorJob: Job? = null
	/**
	 * Readable from outside but set only here; every date, duration, load and person text is
	 * formatted and parsed through it.
	 */
	var formatter: Formatter
		private set
	/**
	 * Supplies threshold types, zone calculation and the dropdown choices used by the threshold
	 * functions.
	 */
	private var domain: DomainModel
	/**
	 * Supplies timeDecToReachLoad for load interpolation and the suggested loads shown when a
	 * diagnostic type is set.
	 */
	private var measure: MeasureModel

	init {
		// Repository is built first because log and logException use it; logging before
		// this line would reach an unassigned field.
		repository = Repository(database, logger)
		// Must be assigned before the first log call, because a failing log goes through
		// errorHandler, which writes _state.
		_state = mutableStateOf(DiagnosticStatus())
		formatter = FormatterIso()
		domain = DomainModel5Zones(this)
		measure = MeasureModel5Min()
		// log only launches a coroutine, so startup does not wait for the entry to be stored.
		log("init application")
		// The BLE handler receives this model before any connect call in the startup coroutine
		// below.
		bleHandler.setModel(this)
		// At this point the state still holds defaults, so the chart is built for an empty person
		// from the default sensor list, without connecting sensors.
		val chart = createChart(PersonEntity(), false)
		// The loading text stays visible until the startup coroutine writes its result or
		// errorHandler clears it.
		_state.value = _state.value.copy(loading = Res.string.loading_data, message = null, chart = chart)

		// on startup: analyze context
		viewModelScope.launch {
			// Any exception in the startup sequence ends up in errorHandler, which clears loading
			// and shows a message.
			try {
				// Old log entries are cleaned up before this run writes any new ones.
				repository.cleanUpLogging()
				var message: Message? = null
				val client = repository.getClient()
				var login = repository.getLogin()
				val settings = repository.getSettings()
				var account = repository.getAccount(login)
				var user: UserEntity = repository.getUser(login)

				// A failed login check does not stop startup: the error is recorded on the login
				// and the offline check runs instead.
				try {
					if (internetHandler.hasInternetAccess()) {
						// update login from server
						login = repository.checkLogin(login, client.id)
					}
					else {
						// from actual login entity
						login = repository.checkLoginOffline(login)
						// The offline result is kept, and the missing connection is shown as a
						// non-error message.
						message = Message(Res.string.no_internet_access)
					}
				}
				catch (ex: Exception) {
					logException("check login ${login.id}", ex)
					// Status and error text are written onto the login before the offline check,
					// so that check starts from the failed state.
					login = login.copy(checkStatus = LoginStatus.Error.value, checkError = ex.message)
					// Long server errors are cut to 100 characters: 97 characters of text followed
					// by "...".
					message = Message(Res.string.error_on_server_access, cutString(ex.message ?: ex.toString(), 100), typeError = true)
					login = repository.checkLoginOffline(login)
				}
				// The checked login may point to another account, so account and user are read
				// again only when the id changed.
				if (login.accountid != account.id) {
					account = repository.getAccount(login)
					user = repository.getUser(login)
				}
				// A needed update replaces any earlier message, including a server error.
				if (login.checkStatus == LoginStatus.NeedUpdate.value) {
					message = Message(Res.string.need_update)
				}
				// Loads the persons last used in the current account for the Persons screen.
				val persons = repository.getLastUsedPersons(account.id)

				// wrap the stored sensor entities as sensor data
				val storedSensors = repository.getStoredSensors()
				// Stored sensors start as not connected; sensorConnected later sets the flag when
				// the handler reports a connection.
				val sensors = ArrayList<SensorData>()
				for (storedSensor in storedSensors) {
					sensors.add(SensorData(storedSensor, false))
				}
				// Connections are attempted only when BLE exists on the platform, at least one
				// sensor is stored and permission is already granted; startup does not ask for
				// permission.
				if (bleHandler.isBleImplemented() && sensors.isNotEmpty() && bleHandler.isPermissionGranted()) {
					// connect BLE sensors
					for (sensor in storedSensors) {
						// Only sensors that are both selected and of Bluetooth LE kind are
						// connected; other kinds stay untouched.
						if (sensor.selected && sensor.kind == SensorKind.BLUETOOTHLE.value) {
							bleHandler.connect(sensor.address)
						}
					}
				}

				// collect user templates
				val templates = repository.getTemplates(login.accountid)

				// account checks
				val validUntil = account.valid
				// Today's date from the repository is the reference for every expiry comparison
				// below.
				val currentDate = repository.getCurrentDate()
				// Account checks run only when no message was set above, so connection, server and
				// update messages take precedence.
				if (message == null) {
					if (login.accountid == TEST_ACCOUNT_ID) {
						// A test account shows either the outdated-check message, when the stored
						// check error starts with "outdated last check", or the plain test-account
						// notice.
						message = if (login.checkError != null && login.checkError.startsWith("outdated last check")) {
							// Without a valid-until date the outdated-check message gets an empty
							// string instead of a formatted date.
							Message(Res.string.outdated_last_login_check, if (validUntil == null) "" else LocaleHelper.formatDate(validUntil))
						}
						else {
							Message(Res.string.test_account_in_use)
						}
					}
					else if (validUntil == null) {
						// A missing expiry date is treated as an error for a normal account.
						message = Message(Res.string.account_expiry_mising, typeError = true)
					}
					else if (validUntil < currentDate) {
						// The account counts as expired only when the date is strictly before
						// today, so the last valid day itself shows no expiry error.
						message = Message(Res.string.account_expired, LocaleHelper.formatDate(validUntil), typeError = true)
					}
					else if (validUntil < currentDate.plus(7, DateTimeUnit.DAY)) {
						// Warns within the next 7 days: with today on the 10th, a valid-until date
						// of the 16th warns, while the 17th produces no message.
						message = Message(Res.string.account_expires_soon, LocaleHelper.formatDate(validUntil))
					}
				}

				// Simulators are always created here, but only getStoredSensors for the test
				// account puts them on charts.
				var simulatorSensors = createSimulatorSensors()

				// update model on success
				_state.value = _state.value.copy(
					loading = null, message = message,
					client = client, login = login, settings = settings, user = user, account = account,
					persons = PersonListData(persons), sensors = sensors, simulators = simulatorSensors,
					templates = templates
				)
				// Starts after the state write because startSilentSynchronize reads login status
				// and test-account flag from the state.
				startSilentSynchronize()
				// When a password login is required, the Login screen opens; the back stack is
				// popped back to Persons, which stays in place.
				if (login.checkStatus == LoginStatus.NeedPwLogin.value) {
					_state.value = _state.value.copy(message = Message(Res.string.login_requested))
					navController.navigate("Login") { popUpTo("Persons") { inclusive=false } }
				}
			}
			catch (ex: Exception) {
				errorHandler(ex)
			}
		}
	}

	// region *** log functions ***

	val logger: Logger
		get() = this

	// endregion


    val state: State<DiagnosticStatus>
        get() = _state

    // Shortens text longer than max to max-3 characters followed by "..."
    fun cutString(text: String, max: Int): String {
        // When text is longer than max, max must be at least 3, since substring(0, max-3) throws
        // on a negative end index.
        return if(text.length > max)
            "${text.substring(0, max-3)}..."
        else
            text
    }

    @Composable
    fun getVersionInfo() : String  {
        // Inserts the platform's version text into the localized version string.
        return stringResource(Res.string.version_info, getPlatform().versionInfo)
    }

    /**
     * Tells the top bar whether a screen has an actions menu. On Diagram the menu is hidden while
     * a measurement runs.
     */
    fun hasScreenActions(currentScreen: Screen): Boolean {
        return when (currentScreen) {
            Screen.Persons -> true
            Screen.PersonDetail -> true
            Screen.Sensors -> true
            Screen.EditSensor -> true
            Screen.Diagram -> !_state.value.measureRunning
            Screen.LoadDiagram -> true
            Screen.AccountDetail -> true
            Screen.Settings -> true
            else -> false
        }
    }


    /** Builds the list of actions offered for the given screen. */
    @Composable
    fun getScreenActions(currentScreen: Screen): List<ActionData> = when (currentScreen) {
        // The Persons screen offers the manual and, only on platforms with a file system, CSV
        // import.
        Screen.Persons -> {
            val uriHandler = LocalUriHandler.current
            val link = stringResource(Res.string.manual_main_link)
            val action = ActionData(
                textRes = Res.string.show_manual,
                icon = Icons.Filled.Info,
                action = remember(this, uriHandler, link) {
                    {
                        showManual(uriHandler, link)
                    }
                },
            )
            buildList {
                add(action)
                // Importing CSV files needs a file system
                if (platform.hasFileSystem()) {
                    add(
                        ActionData(
                            Res.string.import_idag_csv,
                            icon = Icons.Filled.AddCircle,
                            action = remember(this@DiagnosticModel) {
                                { importCsv() }
                            },
                        ),
                    )
                }
            }
        }

        // Person detail offers editing and removal; askRemovePerson only marks the current person
        // for confirmation.
        Screen.PersonDetail -> {
            listOf(
                ActionData(
                    Res.string.edit_data,
                    icon = Icons.Filled.Edit,
                    action = remember(this) {
                        StartEditPersonAction(this)
                    },
                ),
                ActionData(
                    Res.string.remove_person,
                    icon = Icons.Filled.Delete,
                    action = remember(this) {
                        { askRemovePerson() }
                    },
                ),
            )
        }

        // The Sensors screen offers only its manual page.
        Screen.Sensors -> {
            val uriHandler = LocalUriHandler.current
            val link = stringResource(Res.string.manual_sensors_link)
            val action = ActionData(
                textRes = Res.string.show_manual,
                icon = Icons.Filled.Info,
                action = remember(this, uriHandler, link) {
                    {
                        showManual(uriHandler, link)
                    }
                },
            )
            listOf(action)
        }
        // The remove action object is remembered per model instance.
        Screen.EditSensor -> {
            listOf(
                ActionData(
                    Res.string.remove_sensor,
                    icon = Icons.Filled.Delete,
                    action = remember(this) {
                        AskRemoveSensorAction(this)
                    },
                ),
            )
        }

        // No actions while measuring or for an unsaved chart; a stored chart gets its PDF actions
        // followed by a remove action.
        Screen.Diagram -> {
            if (_state.value.measureRunning || _state.value.chart.isNew()) {
                emptyList()
            } else {
                getTemplateActions() + ActionData(
                    Res.string.remove_diagnostic,
                    icon = Icons.Filled.Delete,
                    action = remember(this) {
                        AskRemoveDiagnosticAction(this)
                    },
                )
            }
        }

        // The load diagram gets only the PDF actions.
        Screen.LoadDiagram -> getTemplateActions()

        Screen.AccountDetail -> emptyList()

        // Settings offers only its manual page.
        Screen.Settings -> {
            val uriHandler = LocalUriHandler.current
            val link = stringResource(Res.string.manual_settings_link)
            val action = ActionData(
                textRes = Res.string.show_manual,
                icon = Icons.Filled.Info,
                action = remember(this, uriHandler, link) {
                    {
                        showManual(uriHandler, link)
                    }
                },
            )
            listOf(action)
        }

        else -> emptyList()
    }


    /**
     * Builds one PDF action per stored PDF template, labelled with the template name. With no such
     * template, one default action passes null, and createPdf then reads the bundled template
     * file.
     */
    @Composable
    fun getTemplateActions(): List<ActionData> {
        val actions = mutableListOf<ActionData>()
        // The generator is remembered, so every action in the list shares one instance for this
        // composition.
        val pdfGenerator = rememberPdfGenerator(this)
        for (entry in _state.value.templates) {
            if (entry.type == TemplateType.PDF_TEMPLATE.value) {
                val ac = {
                    createPdf(pdfGenerator, entry)
                }
                actions.add(
                    ActionData(
                        action = remember(this, pdfGenerator, entry) { ac },
                        textRes = Res.string.pdf,
                        icon = Icons.Filled.AddCircle,
                        text = entry.name
                    )
                )
            }
        }
        // Empty only when the state holds no template of PDF type.
        if (actions.isEmpty()) {
            val ac = {
                createPdf(pdfGenerator, null)
            }
            actions.add(
                ActionData(
                    action = remember(this, pdfGenerator) { ac },
                    textRes = Res.string.create_pdf,
                    icon = Icons.Filled.AddCircle
                )
            )
        }
        return actions
    }

    fun isMenuExpanded(): Boolean {
        return _state.value.menuExpanded

    }

    fun expandMenu(expand: Boolean) {
        // Closing the menu is also done by actions such as login, PDF and manual before they run.
        _state.value = _state.value.copy(
            menuExpanded = expand
        )
    }

    @Composable
    fun getScreenTitle(currentScreen: Screen): String {
        // Person and sensor screens show the current name, and the three diagram screens show
        // type, date and person; a null custom title falls back to the screen's resource title.
        val custom = when (currentScreen) {
            Screen.PersonDetail -> {
                formatOptionalPersonName(_state.value.persons.current?.person)
            }

            Screen.EditPerson -> {
                formatOptionalPersonName(_state.value.persons.current?.person)
            }

            Screen.EditSensor -> {
                formatOptionalSensorName(_state.value.editSensor)
            }

            Screen.Diagram -> {
                getScreenDiagramTitle()
            }

            Screen.LoadDiagram -> {
                getScreenDiagramTitle()
            }

            Screen.Ranges -> {
                getScreenDiagramTitle()
            }

            else -> {
                null
            }
        }
        return custom ?: stringResource(currentScreen.title)
    }

    fun hasInternetAccess(): Boolean {
        return internetHandler.hasInternetAccess()
    }

    /**
     * Saves and removals upload right away only with internet access and a successful login check;
     * otherwise the repository call gets false.
     */
    fun shouldAutoUpload(): Boolean {
        return when {
            !internetHandler.hasInternetAccess() -> {
                false
            }

            _state.value.login.checkStatus != LoginStatus.Success.value -> {
                false
            }

            else -> true
        }
    }

    /**
     * Returns null without a person, so getScreenTitle can fall back to the default title.
     */
    fun formatOptionalPersonName(person: PersonEntity?): String? {
        return person?.let { p ->
            formatter.formatPersonName(p)
        }
    }

    fun formatPersonName(person: PersonEntity): String {
        return formatter.formatPersonName(person)

    }

    fun formatDate(date: LocalDate?): String {
        return formatter.formatDate(date)
    }

    fun formatDateTime(ts: Long): String {
        return formatter.formatDateTime(ts)
    }

    fun formatDate(ts: Long): String {
        return formatter.formatDate(ts)
    }

    @Composable
    fun formatOptionalSensorName(sensor: SensorEntity?): String? {
        return sensor?.let { s ->
            formatSensorName(s)
        }
    }

    @Composable
    fun formatSensorName(sensor: SensorEntity): String {
        // The localized sensor type comes first, then the user's sensor name.
        val type = getSensorTypeText(sensor.type)
        return "$type ${sensor.name}"
    }

    /**
     * The title combines diagnostic type, creation date and current person, each formatted by the
     * formatter and separated by spaces.
     */
    @Composable
    fun getScreenDiagramTitle(): String? {
        val diagram = _state.value.chart
        val person = formatter.formatPersonName(_state.value.persons.current?.person)
        val type = formatter.getDiagnosticTypeText(diagram.diagnostic.type)
        val date = formatter.formatDate(diagram.diagnostic.creation)
        return "$type $date $person"
    }


    /**
     * Stops both loops and closes the BLE handler when the view model is discarded.
     */
    override fun onCleared() {
        super.onCleared()
        timerJob?.cancel()
        simulatorJob?.cancel()
        bleHandler.close()
    }


    /**
     * Ticks every 100 ms, one tenth of a second, matching the decisecond time base. When
     * handleTimerInterval reports that no measurement runs, the job cancels itself, and the next
     * delay ends the loop.
     */
    fun startTimer() {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (true) {
                delay(100)
                val result = handleTimerInterval()
                if (result) {
                    timerJob?.cancel()
                }
            }
        }
    }

    fun stopTimer() {
        timerJob?.cancel()
    }

    /**
     * Feeds simulated values every 500 ms until stopSimulator or onStopMeasure cancels the job;
     * handleTimerSimulators returns at once for non-test accounts.
     */
    fun startSimulator() {
        simulatorJob?.cancel()
        simulatorJob = viewModelScope.launch {
            while (true) {
                delay(500)
                handleTimerSimulators()
            }
        }
    }

    fun stopSimulator() {
        simulatorJob?.cancel()
    }

    // Parabolic curve peaking at 700 for percent 20, never below 100
    fun getMoxyBaseValueForPercent(percent: Float): Int {
        // Example: percent 20 gives x 0 and 700; percent 0 gives x -10 and 600; percent 80 gives x
        // 30, so 700-900 is coerced up to 100.
        val x = (percent / 2) - 10
        return (700 - x * x).toInt().coerceAtLeast(100)
    }





    /**
     * Moves the simulated muscle oxygen values of lines with address LEFT or RIGHT by a random
     * step toward a target that follows the elapsed time, using the same path as real sensor
     * values.
     */
    fun handleTimerSimulators() {

        // timer for simulating line data - only for test account

        if (!isTestAccount()) {
            return
        }
        val chart = _state.value.chart
        val load = chart.load
        if (load != null) {
            // Elapsed tenths of a second divided by 150 give one percent per 15 seconds; at 3000
            // tenths, 5 minutes, percent is 20 and the target reaches its peak.
            val time = currentDurationDec
            // After a load collapse, meaning the last load point is 0, percent is held at 0 and
            // the base target becomes 600.
            val collapse = load.values.lastOrNull()?.value == 0
            val percent = if (collapse) 0f else time.toFloat() / 150f
            // dev is changed in place for each line, so each line's 20-point offset applies to the
            // value left by the previous line.
            var dev = getMoxyBaseValueForPercent(percent)
            for (line in chart.lines) {
                if (line.sensorAddress == "LEFT") {
                    dev -= 20
                } else if (line.sensorAddress == "RIGHT") {
                    dev += 20
                } else {
                    continue
                }
                // rand is 0..99 and the step 0..6. With prc 55, a value moves away from the target
                // for rand 56..99, 44 of 100 cases, otherwise toward it. With prc 80, used after
                // collapse below 550, it moves away in 19 of 100 cases.
                val rand = Random.nextInt(0, 100)
                val step = Random.nextInt(0, 7)
                val diff = line.currentValue - dev
                val prc = if (collapse && line.currentValue < 550) 80 else 55
                val delta = if (diff > 0) {
                    if (rand > prc) step else -step
                } else {
                    if (rand > prc) -step else step
                }
                // Going through sensorValueChanged means range checks, recording into running
                // chart lines and axis updates apply to simulated values as well.
                sensorValueChanged(line.sensorAddress, line.currentValue + delta)
            }
        }
    }

    /**
     * Called by the timer every tick. Returns true only when no measurement runs, which ends the
     * timer. While measuring with automatic load steps, it refreshes the countdown text and
     * applies a due switch.
     */
    fun handleTimerInterval(): Boolean {

        // timer to update remaining auto switch time and calls auto switch function

        var measureEnds = false
        if (_state.value.measureRunning) {
            val chart = _state.value.chart
            val load = chart.load
            if (load != null && load.automatic.isNotEmpty()) {
                val remainingTime = getNextAutoTime(load)
                // getNextAutoTime returns -1 when no switch is ahead, which clears the countdown
                // text.
                val newValue = if (remainingTime > 0) formatter.formatDuration(remainingTime, chart.durationUnit) else ""
                // The state is written only when the displayed text changes, not on every 100 ms
                // tick.
                if (newValue != load.countDown) {
                    // write back to state
                    val time = currentDurationDec
                    var lastBeep = load.lastBeep
                    // The beep sounds only while 6 to 30 time units remain, and at most once every
                    // 10 time units. lastBeep is stored so this limit holds across ticks.
                    if (remainingTime in 6..30) {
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
                // Checked on every tick whether or not the countdown text changed.
                val autoSwitch = getAutoSwitch(load)
                if (autoSwitch != null) {
                    autoSwitchLoad(load, autoSwitch)
                }
            }
        } else {
            measureEnds = true
        }
        return measureEnds
    }

    /**
     * Turns any failure into a user message and clears loading. writeLog is false when called from
     * log's own failure path, so a failing saveLogging does not start another log call.
     */
    fun errorHandler(exc: Throwable, textKey: StringResource? = null, writeLog: Boolean = true) {

        // exception handler

        if (writeLog) {
            // Only the first 2048 characters of the stack trace are logged.
            log(getStackTrace(exc, 2048))
        }
        // An MfdException already carries its user-facing message, so the exception is not stored
        // in exception.
        if (exc is MfdException) {
            _state.value = _state.value.copy(
                loading = null,
                message = exc.userMessage)
        } else {
            // Without a given title the generic exception title is used; the exception is kept so
            // showLastError can open its details.
            val title = textKey ?: Res.string.exception
            _state.value = _state.value.copy(
                loading = null,
                message = Message(title, cutString(exc.message ?: exc.toString(), 100), true),
                exception = exc
            )
        }
    }

    /**
     * Returns "" for null; with len set, a longer trace is cut to exactly len characters,
     * otherwise the full trace is returned.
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

    /**
     * Starts with empty fields and clears any message before showing the Login screen.
     */
    fun startLogin() {

        // fill login screen and navigate to it

        expandMenu(false)
        val loginEdit = LoginData(email = "", password = "")
        _state.value = _state.value.copy(message = null, loginEdit = loginEdit)
        navController.navigate("Login")
    }

    /**
     * Editing either login field clears the current message.
     */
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

    /**
     * Both fields are trimmed and checked before anything is launched; a missing email or password
     * only sets an error message and returns.
     */
    fun doLogin() {

        // execute login and generate account entity as response

        val loginEdit = _state.value.loginEdit
        val email = loginEdit.email.trim()
        val password = loginEdit.password.trim()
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
                // A null result ends the coroutine here and skips the account, user and person
                // loading below.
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
                    persons = PersonListData(persons),
                    chart = createChart(PersonEntity(), false),
                    logs = LogData()
                )

                // switch to account data page

                navController.navigate("AccountDetail") {
                    // inclusive is false, so Persons stays in the back stack under AccountDetail.
                    popUpTo("Persons") { inclusive = false }
                }


            } catch (e: Exception) {
                // Login failures are shown under the login error title instead of the generic one.
                errorHandler(e, Res.string.login_error)
            }
        }
    }

    /**
     * Fills the edit form from the current account; a null phone or address becomes an empty
     * string so the text fields always have a value.
     */
    fun startEditAccount() {

        // fill edit account screen and navigate to it

        expandMenu(false)
        val account = _state.value.account
        val accountEdit = AccountEditData(
            ident = account.id,
            name = account.name,
            email = account.email,
            phone = account.phone ?: "",
            address = account.address ?: "",
        )
        _state.value = _state.value.copy(message = null, accountEdit = accountEdit)
        navController.navigate("EditAccount")
    }

    /**
     * Each account field setter replaces one field of the form and clears the message.
     */
    fun setAccountNumber(text: String) {
        var edit = _state.value.accountEdit
        edit = edit.copy(ident = text)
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





 fun setAccountPhone(text: String)
 {
     val accountEdit = _state.value.accountEdit.copy(phone = text)
     _state.value = _state.value.copy(message = null, accountEdit = accountEdit)
 }

 fun setAccountAddress(text: String)
 {
     val accountEdit = _state.value.accountEdit.copy(address = text)
     _state.value = _state.value.copy(message = null, accountEdit = accountEdit)
 }

 /**
  * Unchanged text does nothing. New text is stored at once; only non-empty text starts a search,
  * so clearing the field keeps the previous result items.
  */
 fun setPersonSearchText(text: String)
 {
     val personSearch = _state.value.persons
     if(personSearch.text != text)
     {
         _state.value = _state.value.copy(message = null, persons = personSearch.copy(text = text))
         if(text.isNotEmpty())
         {
             viewModelScope.launch { try {
                 // The search is limited to the current account.
                 val results = repository.getPersons(getAccountId(), text)
                 // The result is built from the list captured before the launch, replacing both
                 // items and text.
                 _state.value = _state.value.copy(message = null, persons = personSearch.copy(items = results, text = text))
             }
             catch(ex: Exception)
             {
                 errorHandler(ex)
             }
             }
         }
     }
 }

 /**
  * Shortcut for the account held in the state; getAccountId reads its id each time it is called.
  */
 val account get() = _state.value.account
 fun getAccountId() = account.id

 fun startAddPerson()
 {
     // A blank form is used for a new person.
     _state.value = _state.value.copy(message = null, personEdit = PersonEditData())
     navController.navigate("EditPerson")
 }

 fun startEditPerson(person: PersonEntity)
 {
     // The entity and its text fields are copied into the form before the edit screen opens.
     _state.value = _state.value.copy(message = null, personEdit = toPersonEditData(person))
     navController.navigate("EditPerson")
 }

 // Dates and measures are turned into text for the form fields.
 private fun toPersonEditData(person: PersonEntity) =
     PersonEditData(person, formatter.formatDate(person.dob), formatter.formatPersonHeight(person.height), formatter.formatPersonWeight(person.weight))

 /**
  * Does nothing when no person is selected.
  */
 fun startEditPerson()
 {
     val currentPerson = _state.value.persons.current
     if(currentPerson != null)
         startEditPerson(currentPerson.person)
 }

 /**
  * Name and gender changes go straight into the edited entity, while birth date, height and weight
  * stay as text until savePerson parses them.
  */
 fun setPersonSurname(text: String)
 {
     val person = _state.value.personEdit
     val personUpdate = person.copy(person = person.person.copy(surname = text))
     _state.value = _state.value.copy(message = null, personEdit = personUpdate)
 }

 fun setPersonFirstname(text: String)
 {
     val person = _state.value.personEdit
     val personUpdate = person.copy(person = person.person.copy(firstname = text))
     _state.value = _state.value.copy(message = null, personEdit = personUpdate)
 }

 fun setPersonDateOfBirth(text: String)
 {
     val person = _state.value.personEdit
     _state.value = _state.value.copy(message = null, personEdit = person.copy(birthDate = text))
 }

 fun setPersonHeight(text: String)
 {
     val person = _state.value.personEdit
     _state.value = _state.value.copy(message = null, personEdit = person.copy(height = text))
 }

 fun setPersonWeight(text: String)
 {
     val person = _state.value.personEdit
     _state.value = _state.value.copy(message = null, personEdit = person.copy(weight = text))
 }

 fun setPersonGender(text: String)
 {
     val person = _state.value.personEdit
     val personUpdate = person.copy(person = person.person.copy(gender = text))
     _state.value = _state.value.copy(message = null, personEdit = personUpdate)
 }

 /**
  * Gender, height and weight texts come from the formatter, which also handles null values.
  */
 @Composable
 fun getGenderText(gender: String?) = formatter.getGenderText(gender)

 @Composable
 fun getPersonHeightText(height: Int?) = formatter.getPersonHeightText(height)

 @Composable
 fun getPersonWeightText(weight: Int?) = formatter.getPersonWeightText(weight)

 /**
  * Uses the duration unit of the chart currently in the state, so the same time may format
  * differently for another chart.
  */
 fun formatDuration(time: Int): String = formatter.formatDuration(time, chart.durationUnit)

 /**
  * Loads the person's diagnostics in the background and opens PersonDetail only after they
  * arrived; a failure shows an error and stays on the current screen.
  */
 fun openPersonDetails(person: PersonEntity)
 {
     val personSearch = _state.value.persons
     viewModelScope.launch { try
    {
         val diagnostics = repository.getDiagnosticsForPerson(person.id)
         _state.value = _state.value.copy(message = null, persons = personSearch.copy(current = PersonWithDiagnostics(person, diagnostics)))
         navController.navigate("PersonDetail")
     }
    catch(ex: Exception)
    {
        errorHandler(ex)
    }
     }
 }

 /**
  * Null when no person is selected on the person list.
  */
 val currentPerson: PersonEntity? get() = _state.value.persons.current?.person



    /** Parses a date from a string. May throw exception.  */
    fun parseDate(text: String): LocalDate {
        return LocaleHelper.parseDate(text)
    }

    /**
     * Validates first name, surname and birth date in that order, and the first failure only sets
     * an error message. An empty birth date is stored as null, and height and weight are parsed
     * without their own error messages.
     */
    fun savePerson() {
        val personEdit = _state.value.personEdit
        var person = personEdit.person
        // Validation.
        val firstname = person.firstname.trim()
        if (firstname.isEmpty()) {
            _state.value = _state.value.copy(message = Message(Res.string.err_missing_firstname, true))
            return
        }
        val surname = person.surname.trim()
        if (surname.isEmpty()) {
            _state.value = _state.value.copy(message = Message(Res.string.err_missing_surname, true))
            return
        }
        var dob: LocalDate? = null
        personEdit.birthDate.trim().let { date ->
            if (date.isNotEmpty()) {
                try {
                    // let is inline, so the return in the catch block leaves savePerson without
                    // saving.
                    dob = parseDate(date)
                } catch (_: Exception) {
                    _state.value = _state.value.copy(message = Message(Res.string.err_invalid_dob, true))
                    return
                }
            }
        }

        val height = formatter.parsePersonHeight(personEdit.height)
        val weight = formatter.parsePersonWeight(personEdit.weight)

        // Prepare values.
        person = person.copy(
            accountid = getAccountId(),
            firstname = firstname,
            surname = surname,
            dob = dob,
            height = height,
            weight = weight
        )

        viewModelScope.launch {
            try {
                val personsBak = _state.value.persons
                // Save the person, uploading it if auto upload is on.
                person = repository.savePerson(person, shouldAutoUpload(), getTransferCredentials())

                // Diagnostics are read with the id of the returned entity, so a newly created
                // person uses the id the repository assigned.
                val personDiagnostics = repository.getDiagnosticsForPerson(person.id)
                // Attach the stored diagnostics to the saved person.
                val personWithDiagnostics = PersonWithDiagnostics(person = person, diagnostics = personDiagnostics )
                // After saving, the list is narrowed to the saved person, the search text becomes
                // its surname, and the form is refilled from the stored values.
                _state.value = _state.value.copy(
                    personEdit = toPersonEditData(person),
                    persons = personsBak.copy(items = listOf(person), text = person.surname, current = personWithDiagnostics),
                    message = Message(Res.string.person_was_saved, false)
                )
                navController.navigate("PersonDetail")
            } catch (e: Exception) {
                errorHandler(e)
            }
        }
    }

    /**
     * Only marks the current person for a confirmation dialog and closes the menu; does nothing
     * without a current person.
     */
    fun askRemovePerson() {
        val personsBak = _state.value.persons
        // Select current person.
        val person = personsBak.current?.person ?: return
        _state.value = _state.value.copy(
            loading = null,
            message = null,
            menuExpanded = false,
            persons = personsBak.copy(personToRemove = person)
        )
    }

    fun cancelRemovePerson() {
        val personsBak = _state.value.persons
        _state.value = _state.value.copy(
            loading = null,
            message = null,
            persons = personsBak.copy(personToRemove = null)
        )
    }

    /** Removes a person and refreshes the person list.  */
    fun removePerson(person: PersonEntity) {
        val personsBak = _state.value.persons
        val account = _state.value.account
        viewModelScope.launch {
            try {
                // Removal passes the auto-upload flag and credentials so the repository can also
                // remove the person remotely.
                repository.removePerson(person, shouldAutoUpload(), getTransferCredentials())

                // Reload persons for the current search text, if there is one.
                val persons = if (personsBak.text.isNotEmpty())
                    repository.getPersons(getAccountId(), personsBak.text) else personsBak.items

                _state.value = _state.value.copy(
                    loading = null,
                    message = null,
                    persons = personsBak.copy(items = persons, personToRemove = null)
                )
                // Popping Persons inclusively and navigating to it again leaves a single fresh
                // Persons entry on the stack.
                navController.navigate("Persons") { popUpTo("Persons") { inclusive = true } }
            } catch (e: Exception) {
                // On failure the pending removal is cleared so the confirmation dialog closes
                // before the error shows.
                _state.value = _state.value.copy(
                    loading = null,
                    message = null,
                    persons = personsBak.copy(personToRemove = null)
                )
                errorHandler(e)
            }
        }
    }

    /** Returns true if BLE operations are implemented.  */
    fun isBleImplemented(): Boolean {
        return bleHandler.isBleImplemented()
    }

    /** Returns whether device has a Bluetooth feature.  */
    fun hasBleFeature(): Boolean {
        return bleHandler.hasBleFeature()
    }

    /** Returns whether Bluetooth adapter is enabled.  */
    fun isBleEnabled(): Boolean {
        return bleHandler.isBleEnabled()
    }

    /** Starts Bluetooth devices scanning. If permission wasn't granted yet, launches permission request.  */
    fun startSearchDevices(blePermissionManager: PermissionsManager?) {
        // Without a BLE feature nothing happens. A null permission manager skips the permission
        // check, which is how permissionBleCallback restarts the scan after a grant.
        if (bleHandler.hasBleFeature()) {
            // Bluetooth adapter is present.
            if (blePermissionManager != null && !blePermissionManager.isPermissionGranted()) {
                // Bluetooth permission is not granted yet.
                blePermissionManager.askPermission()
            } else {
                // Bluetooth permission is granted. Start scanning.
                _state.value = _state.value.copy(
                    loading = Res.string.ble_scan,
                    searching = true
                )
                // scan suspends for the whole search; the scanning flags are cleared only when it
                // returns or fails.
                viewModelScope.launch {
                    try {
                        bleHandler.scan()
                        _state.value = _state.value.copy(loading = null, searching = false)
                    } catch (e: Exception) {
                        _state.value = _state.value.copy(loading = null, searching = false)
                        errorHandler(e)
                    }
                }
            }
        }
    }

    /** Starts searching for devices if the BLE permission was granted.  */
    fun permissionBleCallback(
        type: PermissionType, granted: Boolean
    ) {
        // The permission type is not checked; a grant restarts the search with a null manager, so
        // no new permission request is made.
        if (granted) {
            startSearchDevices(null)
        }
    }

    
    /**
     * Handles a found sensor. Unknown sensors are added to the found devices list, compared by
     * equality rather than address. A stored sensor that is disconnected gets a reconnect attempt
     * and the result is false; in every other case the result is true.
     */
    fun sensorFound(sensor: SensorEntity): Boolean {
        with(_state.value) {
            if (!devices.contains(sensor)) {
                val existingSensor = sensors.find { it.entity.address == sensor.address }
                if (existingSensor != null) {
                    // Sensor is already known, check connection
                    if (existingSensor.connected) {
                        // No need to connect again
                        return true
                    } else {
                        viewModelScope.launch {
                            try {
                                bleHandler.connect(existingSensor.entity.address)
                            } catch (e: Exception) {
                                errorHandler(e)
                            }

                        }
                        return false
                    }
                }

                val newDevices = devices.toMutableList()
                newDevices.add(sensor)
                _state.value = _state.value.copy(devices = newDevices)
            }
        }

        return true
    }

    /**
     * Creates two selected muscle oxygen simulators with the addresses LEFT and RIGHT, which
     * handleTimerSimulators drives; the colors match what guessSensorDefaults picks for a first
     * and a second muscle oxygen sensor.
     */
    fun createSimulatorSensors(): List<SensorData> {

        val simulators = mutableListOf<SensorData>()
        val leftText = "Moxy L"
        val rightText = "Moxy R"
        simulators.add(
            SensorData(
                entity = SensorEntity(
                    kind = SensorKind.SIMULATOR.value,
                    type = SensorType.MuscleOxygen.value,
                    address = "LEFT",
                    selected = true,
                    name = leftText,
                    displayName = leftText,
                    color = Color.Blue.toArgb()
                ),
                true,
                580
            )
        )

        simulators.add(
            SensorData(
                entity = SensorEntity(
                    kind = SensorKind.SIMULATOR.value,
                    type = SensorType.MuscleOxygen.value,
                    address = "RIGHT",
                    selected = true,
                    name = rightText,
                    displayName = rightText,
                    color = Color(0, 127, 0).toArgb()
                ),
                true,
                620
            )
        )
        return simulators
    }

    /**
     * For the test account, only stored sensors whose name starts with "ScanSim_" are kept and
     * both simulators are appended; other accounts get exactly the stored sensors.
     */
    fun getStoredSensors(): List<SensorData> {
        return if (isTestAccount()) {
            val sensors = _state.value.sensors.toMutableList()
            sensors.removeAll { !it.entity.name.startsWith("ScanSim_")}
            sensors.addAll(_state.value.simulators)
            sensors
        } else {
            _state.value.sensors
        }
    }

    /**
     * Returns the color of the first sensor of the given type, or null when none exists.
     */
    private fun findFirstColorForType(sensorType: Int, existing: List<SensorData>): Int? {
        return existing.find { it.entity.type == sensorType }?.entity?.color
    }

    /**
     * Heart rate sensors get red. A muscle oxygen sensor gets the second muscle oxygen color when
     * the first existing one is blue, and blue otherwise. Other types keep their color.
     */
    internal fun guessSensorDefaults(sensor: SensorEntity, existing: List<SensorData>): SensorEntity {

        val color = when (sensor.type) {
            SensorType.HeartRate.value -> Color.Red.toArgb()
            SensorType.MuscleOxygen.value -> {
                val existingColorForType = findFirstColorForType(sensor.type, existing)
                if (existingColorForType == Color.Blue.toArgb()) Color(0, 127, 0).toArgb() else Color.Blue.toArgb()
            }
            else -> sensor.color
        }

        return sensor.copy(color = color)
    }

    @Composable
    fun getSensorTypeText(type: Int): String {
        return stringResource(getSensorTypeStringResource(type))
    }

    @Composable
    fun getSensorTypeShort(type: Int): String {
        return stringResource(getSensorTypeShortStringResource(type))
    }

    /**
     * Maps a sensor type to its long text resource; any unlisted type maps to unknown.
     */
    fun getSensorTypeStringResource(type: Int): StringResource {
        return when (type) {
            SensorType.HeartRate.value -> Res.string.heart_rate_sensor
            SensorType.MuscleOxygen.value -> Res.string.muscle_oxygen
            SensorType.BikeCadence.value -> Res.string.bike_cadence
            SensorType.BikePower.value -> Res.string.bike_power
            SensorType.TreadmillSpeedControl.value -> Res.string.speed_control
            else -> Res.string.unknown
        }
    }
    /**
     * Same mapping for short texts; cadence, power and speed control reuse their long texts.
     */
    fun getSensorTypeShortStringResource(type: Int): StringResource {
        return when (type) {
            SensorType.HeartRate.value -> Res.string.heart_rate_short
            SensorType.MuscleOxygen.value -> Res.string.muscle_oxygen_short
            SensorType.BikeCadence.value -> Res.string.bike_cadence
            SensorType.BikePower.value -> Res.string.bike_power
            SensorType.TreadmillSpeedControl.value -> Res.string.speed_control
            else -> Res.string.unknown
        }
    }
    /**
     * Without a load on the chart the unknown text is returned.
     */
    fun getLoadTypeStringResource(): StringResource {
        _state.value.chart.load?.let {
            return getSensorTypeStringResource(it.curve.type)
        }
        return Res.string.unknown
    }
    /**
     * The unit comes from the load curve's sensor type; without a load the unknown unit is
     * returned.
     */
    fun getLoadUnitStringResource(): StringResource {
        _state.value.chart.load?.let {
            return formatter.getSensorValueUnitResource(it.curve.type)
        }
        return Res.string.unit_unknown
    }

    /**
     * The sensor always leaves the found devices list, but it is stored only when no known sensor
     * has the same address.
     */
    fun addSensor(sensor: SensorEntity) {
        val foundSensors =_state.value.devices
        val existingSensors =_state.value.sensors
        // Remove sensor from list of found devices
        val newDevices = foundSensors.toMutableList()
        newDevices.remove(sensor)
        _state.value = _state.value.copy(message = null, devices = newDevices)
        val sameAddressExists = existingSensors.find { it.entity.address == sensor.address} != null
        if (!sameAddressExists) {
            viewModelScope.launch {
                try {
                    // Find number of sensor with same type
                    val sensorOfType = existingSensors.filter { it.entity.type == sensor.type }.size
                    val defaultSensorName = getString(getSensorTypeStringResource(sensor.type))
                    val name =
                        if (sensorOfType > 0)
                            "${defaultSensorName} ${sensorOfType + 1}"
                        else
                            defaultSensorName
                    // Only Bluetooth LE sensors start selected, and only those are connected right
                    // after storing.
                    val enabledByDefault = sensor.kind == SensorKind.BLUETOOTHLE.value // By default only bluetooth enabled

                    val entity = guessSensorDefaults(
                        sensor.copy(
                            name = name,
                            displayName = name,
                            selected = enabledByDefault
                        ),
                        existingSensors
                    )
                    // The id assigned by storage is copied into the entity kept in the state.
                    val id = repository.storeSensor(entity)

                    val newSensors = existingSensors.toMutableList()
                    newSensors.add(SensorData(entity.copy(id = id)))
                    _state.value = _state.value.copy(sensors = newSensors)
                    if (enabledByDefault)
                        bleHandler.connect(entity.address)

                } catch (e: Exception) {
                    errorHandler(e)
                }
            }
        }
    }

    /**
     * Simulators cannot be removed, so for them or without an edited sensor no removal is marked;
     * the menu is closed in both cases.
     */
    fun askRemoveSensor() {
        val editedSensor = _state.value.editSensor
        if (editedSensor != null && editedSensor.kind != SensorKind.SIMULATOR.value)
            _state.value = _state.value.copy(message = null, menuExpanded = false, sensorToRemove = editedSensor)
        else
            _state.value = _state.value.copy(message = null, menuExpanded = false, sensorToRemove = null)
    }


    fun cancelRemoveSensor() {
        _state.value = _state.value.copy(message = null, sensorToRemove = null)
    }

    /**
     * The new list is built before the coroutine; the state changes only after the repository
     * removal succeeded.
     */
    fun removeSensor(sensor: SensorEntity) {
        val sensors = _state.value.sensors.toMutableList()
        val existing = sensors.find { it.entity.address == sensor.address }
        if (existing != null) {
            sensors.remove(existing)
        }

        viewModelScope.launch {
            try {
                repository.removeSensor(sensor)
                _state.value = _state.value.copy(sensors = sensors, sensorToRemove = null)
                navController.navigateUp()
                // Disconnects only a sensor that was connected, after leaving the edit screen.
                if (existing != null && existing.connected)
                    bleHandler.disconnect(sensor.address)
            } catch (e: Exception) {
                errorHandler(e)
            }

        }
    }



    /**
     * Simulators are ignored. The selection is saved first; a newly selected, disconnected sensor
     * is then connected and a deselected connected one disconnected, and the list is written to
     * the state last.
     */
    fun setSensorSelected(sensor: SensorData, selected: Boolean) {
        if (sensor.entity.kind == SensorKind.SIMULATOR.value) {
            return
        }
        val sensors = _state.value.sensors.toMutableList()
        var index = sensors.indexOfFirst { it.entity.address == sensor.entity.address }
        val updated = sensor.copy(
            entity = sensor.entity.copy(selected = selected)
        )
        // A sensor not found by address is saved but leaves the list unchanged.
        if (index >= 0) sensors[index] = updated
        viewModelScope.launch {
            try {
                repository.saveSensor(updated.entity)
                if (sensor.connected && !selected)
                    bleHandler.disconnect(sensor.entity.address)
                else if (!sensor.connected && selected)
                    bleHandler.connect(sensor.entity.address)
                _state.value = _state.value.copy(sensors = sensors)
            } catch (e: Exception) {
                errorHandler(e)
            }
        }
    }

    /**
     * Looks up the stored sensor by address; simulators are not in this list.
     */
    protected fun getSensorData(address: String): SensorData? {
        return _state.value.sensors.firstOrNull {
            it.entity.address == address
        }
    }

    /**
     * Informs the model, that the sensor is connected or disconnected.
     * Adjusts current value in model and measurement
     */
    fun sensorConnected(address: String, connected: Boolean) {
        // The state is written only when the connection flag of a sensor with this address
        // actually changes.
        val sensors = _state.value.sensors
        val list = mutableListOf<SensorData>()
        var changed = false
        var currentValue = 0

        for (s in sensors) {
            if (s.entity.address == address && s.connected != connected) {
                currentValue = s.value
                changed = true
                list += s.copy(connected = connected)
            } else list += s
        }
        if (changed) {
            var chart = _state.value.chart
            // Chart lines are changed only for a running measurement or an unsaved chart; a stored
            // chart keeps its recorded values.
            if (_state.value.measureRunning || chart.isNew()) {
                val lines = mutableListOf<LineData>()
                for (line in chart.lines) {
                    if (line.sensorAddress.isNotEmpty() && line.sensorAddress == address) {
                        // A connected line shows the sensor's last value, and a disconnected one
                        // shows -1; onLineChipClicked uses -1 to offer a reconnect.
                        lines.add(line.copy(
                            currentValue = if (connected) currentValue else -1
                        ))
                    } else lines.add(line)
                }
                chart = chart.copy(lines = lines)
            }
            _state.value = _state.value.copy(
                sensors = list,
                chart = chart
            )
        }
    }

    /**
     * Range check by sensor type; types without a rule, such as cadence, accept any value.
     */
    protected fun checkSensorValue(type: Int, value: Int): Boolean {
        return when (type) {
            SensorType.BikePower.value -> checkPowerValue(value)
            SensorType.HeartRate.value -> checkHeartRateValue(value)
            SensorType.MuscleOxygen.value -> checkMuscleOxygenValue(value)
            SensorType.TreadmillSpeedControl.value -> checkTreadmillSpeedControlValue(value)
            else -> true
        }
    }

    protected fun checkPowerValue(value: Int): Boolean {
        // All range checks include both bounds, so 0 and 500 pass here.
        return value in 0..500
    }

    protected fun checkMuscleOxygenValue(value: Int): Boolean {
        return value in 0..1000
    }

    protected fun checkHeartRateValue(value: Int): Boolean {
        return value in 0..300
    }

    protected fun checkTreadmillSpeedControlValue(value: Int): Boolean {
        return value in 0..50
    }

    /**
     * Informs the model, that the sensor value has changed
     */
    fun sensorValueChanged(address: String, value: Int) {
        // Updates the value of the sensor with this address and of chart lines bound to it. A
        // value outside its type's range discards the whole update before anything is written.
        val sensors = _state.value.sensors
        val list = mutableListOf<SensorData>()
        var changed = false

        for (s in sensors) {
            if (s.entity.address == address && s.value != value) {
                if (!checkSensorValue(s.entity.type, value)) return
                changed = true
                list += s.copy(value = value)
            } else list += s
        }

        var chart = _state.value.chart
        val running = _state.value.measureRunning
        // A stored chart on screen is not changed by live values.
        if (running || chart.isNew()) {
            val lines = mutableListOf<LineData>()
            for (line in chart.lines) {
                if (line.sensorAddress.isNotEmpty() && line.sensorAddress == address) {
                    if (running) {
                        // Points are stamped with the tenths of a second since the measurement
                        // start.
                        val cd = currentDurationDec
                        val p = line.values.toMutableList()
                        p.add(PointEntity(line.curve.id, cd, value))
                        lines += line.copy(currentValue = value, values = p)
                    }
                    else lines += line.copy(currentValue = value)
                    changed = true
                } else lines.add(line)

                if (changed) {
                    chart = chart.copy(lines = lines)
                    // The axes are recalculated only when some point lies outside the current
                    // duration or value range.
                    if (!checkMinMax(chart)) {
                        chart = prepareMinMax(chart)
                    }
                }
            }
        }
        // Nothing is written when neither the sensor value nor any chart line changed.
        if (changed) {
            _state.value = _state.value.copy(sensors = list, chart = chart)
        }
    }

    @Composable
    fun getSensorValue(sensor: SensorData): String {
        return formatter.getSensorValueText(
            sensor.entity.type, sensor.value, false
        )
    }

    @Composable
    fun getLoadCurveValue(loadCurve: LoadCurve): String {
        return formatter.getSensorValueText(
            loadCurve.type, loadCurve.currentValue, false
        )
    }

    @Composable
    fun getLineValue(line: LineData): String {
        return getLineValue(line, line.currentValue)
    }

    @Composable
    fun getLineValue(line: LineData, value: Int): String {
        return formatter.getSensorValueText(
            line.curve.type, value, true
        )
    }

    @Composable
    fun getHeartrateValueText(value: Int): String {
        return formatter.getHeartRateText(value)
    }

    /**
     * Get current auto time base, if there is a time loader should switch next
     * @param load
     * @return remaining time to next switch
     */
    fun getNextAutoTime(load: LoadData): Int {
        val currentDuration = currentDurationDec
        // Uses the iteration order of the automatic map. The first entry later than now whose
        // value differs from the current load wins; for example, with entries 1800 to 100 and 3600
        // to 150, now 2000 and load 100, the result is 1600.
        for (entry in load.automatic.entries) {
            val time = entry.key
            val value = entry.value
            if (time > currentDuration && value != load.currentValue) {
                return time - currentDuration
            }
        }
        // -1 means no further switch; handleTimerInterval then shows an empty countdown.
        return -1
    }

    /**
     * Get the next auto switch condition, if needed
     * @param load
     * @return Pair(time,value) if switch is needed, null otherwise
     */
    fun getAutoSwitch(load: LoadData): Pair<Int, Int>? {
        val currentDuration = currentDurationDec
        val last = load.values.lastOrNull()
        // Without any load point, the search window starts 20 tenths before now.
        val past = last?.time ?: (currentDuration - 20)

        // check if we have something to do
        if (past > currentDuration) return null

        // search switch
        for (entry in load.automatic.entries) {
            val time = entry.key
            val value = entry.value
            // A switch is due when its time lies after the last load point and not after now; for
            // example, last point 1800, now 3605 and entry 3600 gives the pair 3600 and its value.
            if (time > past && time <= currentDuration) {
                // Returns null at the first due entry whose value is already set, without looking
                // at later entries.
                if (value == load.currentValue) {
                    // Value already set, do nothing
                    return null
                }
                return Pair(time, value)
            }
        }

        return null
    }

    /**
     * Auto switch automatic loader, if needed
     * @param load
     */
    fun autoSwitchLoad(load: LoadData, pair: Pair<Int, Int>) {
        // Acts only while measuring. The stored point uses the scheduled switch time, not the tick
        // time, so recorded steps land on the planned times.
        if (_state.value.measureRunning) {
            var chart = _state.value.chart
            val time = pair.first
            val value = pair.second
            if (value != load.currentValue) {
                // true marks the switch itself, while countdown beeps from handleTimerInterval
                // pass false.
                beepForSwitch(true)
                val loads = load.values.toMutableList()
                if (_state.value.measureRunning) {
                    loads += PointEntity(load.curve.id, time, value)
                }
                _state.value = _state.value.copy(
                    chart = chart.copy(load = load.copy(currentValue = value, values = loads))
                )
            }
        }
    }

    @Composable
    fun getLoadValueText(load: LoadData, forceFraction: Boolean = false): String {
        return formatter.getLoadValueText(load, load.currentValue, forceFraction)
    }


    val currentLoadType: Int get() {
        return _state.value.chart.load?.curve?.type ?: 0
    }

    @Composable
    fun getLoadValueText(value: Int, forceFraction: Boolean = false): String {
        // Negative values, such as -1 for no load at the marker, produce an empty text, as does a
        // chart without a load.
        if (value < 0) return ""
        val load = _state.value.chart.load ?: return ""
        return formatter.getLoadValueText(load, value, forceFraction)
    }

    @Composable
    fun getSensorUnitLongText(unitData: UnitData?): String {
        if (unitData == null) return ""
        return formatter.getSensorValueLongUnit(unitData.type.value)
    }

    @Composable
    fun getDiagnosticTypeText(type: DiagnosticType): String {
        return formatter.getDiagnosticTypeText(type.value)
    }

    @Composable
    fun getDiagnosticTypeText(type: Int): String {
        return stringResource(getDiagnosticTypeStringResource(type))
    }

    fun getDiagnosticTypeStringResource(type: Int): StringResource {
        // Any type other than ergometer or treadmill is shown as free load.
        return if (type == DiagnosticType.ERGOMETER.value) Res.string.ergometer else if (type == DiagnosticType.TREADMILL.value) Res.string.treadmill else Res.string.free_load
    }

    @Composable
    fun getSensorUnitText(type: Int): String {
        return formatter.getSensorValueUnit(type)
    }

    /**
     * Keeps a copy of the sensor for editing; the list changes only in saveEditSensor.
     */
    fun startEditSensor(sensor: SensorEntity) {
        _state.value = _state.value.copy(editSensor = sensor)
        navController.navigate("EditSensor")
    }

    fun setEditSensorName(name: String) {
        val editSensor = _state.value.editSensor
        if (editSensor != null) {
            _state.value = _state.value.copy(editSensor = editSensor.copy(name = name))
        }
    }

    fun setEditSensorColor(color: Color) {
        val editSensor = _state.value.editSensor
        if (editSensor != null) {
            // The color is stored in packed form through colorToInt.
            _state.value = _state.value.copy(editSensor = editSensor.copy(color = colorToInt(color)))
        }
    }

    /**
     * Clears the edit first. Simulators are only left, not stored. A saved sensor replaces every
     * list entry with the same address before the screen is left.
     */
    fun saveEditSensor() {
        val editSensor = _state.value.editSensor
        if (editSensor != null) {
            _state.value = _state.value.copy(editSensor = null)
            if (editSensor.kind == SensorKind.SIMULATOR.value) {
                navController.navigateUp()
            }
            else {
                viewModelScope.launch {
                    try {
                        val saved = repository.saveSensor(editSensor)
                        val newList = ArrayList<SensorData>()
                        for (item in _state.value.sensors) {
                            if (item.entity.address == saved.address) {
                                newList.add(item.copy(entity = saved))
                            }
                            else {
                                newList.add(item)
                            }
                        }
                        _state.value = _state.value.copy(sensors = newList)
                        navController.navigateUp()
                    }
                    catch(e: Exception) {
                        errorHandler(e)
                    }
                }
            }
        }
    }

    /**
     * Forces a full alpha byte onto a plain RGB value, so 0x123456 becomes the opaque color
     * 0xFF123456.
     */
    fun intToColor(argb: Int): androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color(0xFF000000L or argb.toLong())

    // The upper 32 bits of a packed sRGB color hold its ARGB value
    fun colorToInt(color: Color): Int = (color.value shr 32).toInt()

    // ----------------------------------------
    // Create chart

    fun createDiagnostic() {
        // Measuring is blocked for an expired account and then for an expired login, each with its
        // own error message; the test account passes both checks.
        if (isExpiredAccount()) {
            _state.value = _state.value.copy(message = Message(Res.string.account_expired_no_measuring, typeError = true))
            return
        }

        if (isExpiredLogin()) {
            _state.value = _state.value.copy(message = Message(Res.string.login_expired_no_measuring, typeError = true))
            return
        }

        // Without a current person nothing happens; otherwise the new chart tries to connect its
        // sensors in the background.
        val personData = _state.value.persons.current
        if (personData != null) {
            _state.value = _state.value.copy(message = null, chart = createChart(personData.person, true))
            navController.navigate("Diagram")
        }
    }

    fun getDurationUnit(duration: Int): Int {
        // Times are in tenths of a second. Thresholds are strict. Example: the default 9000
        // exceeds 2400 but not 144000, so the unit is 600 (minutes). Exactly 2400 still gets 10.
        if (duration > DIAGRAM_LONG_DURATION_UNIT_MIN) return DIAGRAM_LONG_DURATION_UNIT_DEF
        if (duration > DIAGRAM_CALC_DURATION_UNIT_MIN) return DIAGRAM_CALC_DURATION_UNIT
        return DIAGRAM_DURATION_UNIT
    }

    /**
     * Builds an unsaved chart for the person, stamped with the current time. It spans 9000 tenths,
     * which getDurationUnit maps to minutes, and has one line per selected sensor. Derived fields
     * come from prepareLoadsAndTransient.
     */
    fun createChart(person: PersonEntity, autoConnectSensors: Boolean): ChartData {
        val diagnostic = DiagnosticEntity(personid = person.id, creation = currentTimeSec)

        val duration = DIAGRAM_DEFAULT_DURATION

        val lines = ArrayList<LineData>()
        val sensors = getStoredSensors()
        val sensorsToConnect = ArrayList<SensorData>()
        for (sensor in sensors) { //sensor: SensorData
            if (sensor.entity.selected) {
                // Disconnected selected sensors are collected for the optional background connect
                // and start with -1 on their line.
                if (!sensor.connected) {
                    sensorsToConnect.add(sensor)
                }

                val line = LineData(
                    curve = CurveEntity(
                        diagnosticid = diagnostic.id,
                        type = sensor.entity.type,
                        isload = false,
                        color = sensor.entity.color,
                        title = sensor.entity.name,
                        sensor = sensor.entity.address
                    ),
                    sensorAddress = sensor.entity.address,
                    currentValue = if (sensor.connected) sensor.value else -1)

                lines.add(line)
            }
        }

        val chart = ChartData(
            diagnostic = diagnostic,
            duration = duration,
            durationUnit = getDurationUnit(duration),
            lines = lines
        )

        // Connecting is done only when asked for and when some selected sensor is disconnected.
        if (autoConnectSensors && sensorsToConnect.isNotEmpty()) {
            viewModelScope.launch {
                createChartCoroutine(sensorsToConnect)
            }
        }

        return prepareLoadsAndTransient(chart, person)
    }

    fun checkMinMax(chart: ChartData): Boolean {
        // Muscle oxygen points are checked against the left axis and heart rate against the right;
        // other types are checked only for time.
        for (line in chart.lines) { //for smo2 and heart
            val unitPair = if (line.curve.type == SensorType.MuscleOxygen.value) {
                chart.unitL
            }
            else if (line.curve.type == SensorType.HeartRate.value) {
                chart.unitR
            }
            else {
                null
            }

            for (lineItem in line.values) { //for points
                // Any point after the chart duration also means the axes must be recalculated.
                if (lineItem.time > chart.duration) return false;
                if (unitPair != null) {
                    if (lineItem.value < unitPair.minValue) return false;
                    if (lineItem.value > unitPair.maxValue) return false;
                }
            }
        }
        return true
    }

    fun prepareLoadsAndTransient(chart: ChartData, person: PersonEntity): ChartData {
        // The order matters: colors are assigned before titles, and transient data are calculated
        // last, from the chart with the new load curves.
        val loadCurves0 = prepareLoadCurves(chart, person)
        val loadCurves1 = generateColorsForLoadCurves(loadCurves0)
        val loadCurves2 = generateTitleForLoadCurves(loadCurves1)

        var chartData = chart.copy(loadCurves = loadCurves2)

        chartData = prepareTransient(chartData)

        return chartData
    }

    /**
     * Time and value axes come first, then load axes and averages; zones are calculated last, so
     * the domain sees the chart with all other fields updated.
     */
    fun prepareTransient(chart: ChartData): ChartData {
        var chartData = chart
        chartData = prepareMinMax(chartData)
        chartData = prepareMinMaxLoad(chartData)

        chartData = prepareAverages(chartData)
        chartData = prepareZones(chartData)

        return chartData
    }

    fun prepareAverages(chart: ChartData): ChartData {
        val tmpLines = ArrayList<LineData>()
        for (line in chart.lines) {
            // Each line is smoothed over 150 tenths. The result stops at the first point whose
            // window runs past the last point, so smoothed lines lack about their last 15 seconds.
            tmpLines.add(line.copy(values = movingAverage(line.values, DIAGRAM_CALC_SMOOTH_DURATION)))
        }

        return chart.copy(movingAvgLines = tmpLines)
    }

    /**
     * Returns at most two curves, muscle oxygen first and heart rate second, each tagged with
     * person, diagnostic type and creation time for titles.
     */
    fun prepareLoadCurves(chart: ChartData, person: PersonEntity): List<LoadCurve> {
        val loadCurves = ArrayList<LoadCurve>()
        val loadCurve1 = loadCurve(chart, SensorType.MuscleOxygen.value)
        if (loadCurve1 != null) {
            loadCurves.add(loadCurve1.copy(person = person, chartType = chart.diagnostic.type, creation = chart.diagnostic.creation))
        }
        val loadCurve2 = loadCurve(chart, SensorType.HeartRate.value)
        if (loadCurve2 != null) {
            loadCurves.add(loadCurve2.copy(person = person, chartType = chart.diagnostic.type, creation = chart.diagnostic.creation))
        }
        return loadCurves
    }



    fun randomColorComponent(maxStep: Int): Int {
        // With maxStep 3 only the first three components can occur; with 5 all five can.
        return when (Random.nextInt(0, maxStep)) {
            0 -> 0x00
            1 -> 0x7F
            2 -> 0xFF
            3 -> 0x3F
            else -> 0xCF
        }
    }

    fun randomColor(preferRed: Boolean, usedColors: Set<Int>): Color {
        // More choices per component are allowed once more than 10 colors are in use.
        val maxStep = if (usedColors.size > 10) 5 else 3
        var r: Int
        var g: Int
        var b: Int
        // retry until the components differ and the colour leans to the wanted hue
        do {
            r = randomColorComponent(maxStep)
            g = randomColorComponent(maxStep)
            b = randomColorComponent(maxStep)
            // The color must lean toward the wanted hue and have red different from green and
            // green different from blue; red may equal blue.
            val valid = ((preferRed && r >= 0x7F) || (!preferRed && (b >= 0x7F || g >= 0x7F))) && r != g && g != b
        } while (!valid)
        return Color(r, g, b)
    }

    /**
     * Returns the first candidate of a fixed list for the wanted hue whose opaque form is not in
     * use, or null when every candidate is taken.
     */
    fun suggestColor(preferRed: Boolean, usedColors: Set<Int>): Color? {
        val colors = if (preferRed) listOf(
            0xFF0000,
            0xFF6A00,
            0xFF006E,
            0x7F0000,
            0x7F3300,
            0xFF7F7F,
            0xB200FF
        ) else listOf(
            0x0000FF,
            0x007F00,
            0x00FFFF,
            0x004A7F,
            0x7F92FF,
            0x7FC9FF,
            0xB200FF
        )
        for (color in colors) {
            val suggestion = intToColor(color)
            if (!usedColors.contains(suggestion.toArgb())) return suggestion
        }
        return null
    }

    /**
     * The first curve with a color keeps it; a later curve with an already used color gets a
     * suggested color or, failing that, a random one. Heart rate curves prefer red.
     */
    fun generateColorsForLoadCurves(list: List<LoadCurve>): List<LoadCurve> {
        val res = arrayListOf<LoadCurve>()
        val usedColors = mutableSetOf<Int>()

        for (i in list.indices) {
            val curve = list[i]
            var color = curve.color
            if (usedColors.contains(color)) {
                val preferRed = curve.type == SensorType.HeartRate.value
                suggestColor(preferRed, usedColors)?.let {
                    color = it.toArgb()
                } ?: run {
                    // Random colors are drawn again until one is not in use yet.
                    while (usedColors.contains(color)) color = randomColor(
                        preferRed,
                        usedColors
                    ).toArgb()
                }
                res.add(curve.copy(color = color))
            } else {
                res.add(curve)
            }
            // Every final color is recorded, so later duplicates are detected against it.
            usedColors.add(color)
        }

        return res
    }

    /**
     * Titles show only what differs between curves: first name when more than one person appears,
     * surname as well when two persons share a first name, and the date when creation times
     * differ. displayType is set when sensor types differ.
     */
    fun generateTitleForLoadCurves(list: List<LoadCurve>): List<LoadCurve> {
        val res = arrayListOf<LoadCurve>()
        var previousId = ""
        var sameUser = true
        var previousCreation = 0L
        var sameCreation = true
        var previousType = 0
        var sameType = true
        var firstname = true

        val persons = mutableSetOf<PersonEntity>()
        // The current person counts as one of the persons, so a compared curve of another person
        // switches names on.
        _state.value.persons.current?.let {
            previousId = it.person.id
            persons.add(it.person)
        }

        val names = mutableMapOf<String, String>()

        for (i in list.indices) {
            val curve = list[i]
            if (curve.person != null) persons.add(curve.person)
            // Curves without a person do not break the same-user state.
            if (previousId.isNotEmpty() && curve.person != null && previousId != curve.person.id) sameUser =
                false
            if (previousCreation > 0 && previousCreation != curve.creation) sameCreation = false
            if (previousType != 0 && previousType != curve.type) sameType = false
            previousCreation = curve.creation
            previousType = curve.type
            if (curve.person != null) previousId = curve.person.id
        }

        for (i in persons.indices) {
            // Finds whether two different persons share a first name; if so, every name title also
            // gets the surname.
            val lastId = names[persons.elementAt(i).firstname]
            if (lastId === null) {
                names[persons.elementAt(i).firstname] = persons.elementAt(i).id
            } else if (lastId != persons.elementAt(i).id) {
                firstname = false
                break
            }
        }

        for (i in list.indices) {
            val curve = list[i]
            var title = ""
            if (!sameUser && curve.person != null) {
                title += curve.person.firstname
                if (!firstname) title += " " + curve.person.surname
            }
            // A date title starts with a space, which trim removes when no name comes before it.
            if (!sameCreation) title += " " + formatDate(curve.creation)
            res.add(curve.copy(title = title.trim(), displayType = !sameType))
        }

        return res
    }

    fun prepareZones(chart: ChartData): ChartData {
        return chart.copy(zones = domain.calculateZones(chart))
    }

    /**
     * Grows time and value axes to fit all points; points with value 0 or less are ignored. Ranges
     * start from the current axis values, so a call never shrinks them, and an axis without a
     * matching line keeps autoMin true.
     */
    fun prepareMinMax(chart: ChartData): ChartData {
        var maxDuration = chart.duration
        var left = chart.unitL.copy(autoMin = true)
        var right = chart.unitR.copy(autoMin = true)
        for (idx in chart.lines.indices) {
            val line = chart.lines[idx]
            var min = 0
            var max = 100
            if (line.curve.type == SensorType.MuscleOxygen.value) {
                left = left.copy(autoMin = false)
                min = left.minValue
                max = left.maxValue
            }
            if (line.curve.type == SensorType.HeartRate.value) {
                right = right.copy(autoMin = false)
                min = right.minValue
                max = right.maxValue
            }
            for (jdx in line.values.indices) {
                val point = line.values[jdx]
                // The duration follows the latest point time of any line.
                if (point.time > maxDuration) maxDuration = point.time
                if (point.value > 0) {
                    if (point.value < min) min = point.value
                    if (point.value > max) max = point.value
                }
            }
            if (line.curve.type == SensorType.MuscleOxygen.value) {
                // Muscle oxygen bounds are rounded outward to tens: min 583 becomes 580 and max
                // 701 becomes 710.
                min = (min / 10) * 10
                max = ((max - 1) / 10 + 1) * 10
                left = left.copy(minValue = min, maxValue = max)
            }
            if (line.curve.type == SensorType.HeartRate.value) {
                min = (min / 10) * 10
                // Heart rate spans at least 150: with min 60, a max of 185 becomes 210 and a max
                // of 250 becomes 260; above 260 the max is only rounded up to tens, so 300 stays
                // 300.
                if (min + 150 >= max) max = min + 150
                else if (min + 200 >= max) max = min + 200
                else max = ((max - 1) / 10 + 1) * 10
                right = right.copy(minValue = min, maxValue = max)
            }
        }
        // The unit is chosen from the unrounded maximum; the duration is rounded only when points
        // went past it. For example, points up to 9500 get unit 600 and duration 12000.
        val durationUnit = getDurationUnit(maxDuration)
        if (maxDuration > chart.duration) maxDuration = roundUpDuration(maxDuration, true)
        return chart.copy(duration = maxDuration, durationUnit = durationUnit, unitL = left, unitR = right)
    }

    /**
     * Value axes restart from fixed ranges on every call, and maxLoadInCurves is the highest load
     * found in any load curve point.
     */
    fun prepareMinMaxLoad(chart: ChartData): ChartData {
        var maxLoad = 0
        var left = chart.unitLoadL.copy(minValue = 0, maxValue = 1000, autoMin = true)
        var right = chart.unitLoadR.copy(minValue = 40, maxValue = 190, autoMin = true)
        for (idx in chart.loadCurves.indices) {
            val line = chart.loadCurves[idx]
            var min = 0
            var max = 100
            if (line.type == SensorType.MuscleOxygen.value) {
                left = left.copy(autoMin = false)
                min = left.minValue
                max = left.maxValue
            }
            if (line.type == SensorType.HeartRate.value) {
                right = right.copy(autoMin = false)
                min = right.minValue
                max = right.maxValue
            }
            for (jdx in line.values.indices) {
                val point = line.values[jdx]
                if (point.load > maxLoad) maxLoad = point.load
                if (point.value > 0) {
                    if (point.value < min) min = point.value
                    if (point.value > max) max = point.value
                }
            }
            if (line.type == SensorType.MuscleOxygen.value) {
                min = (min / 10) * 10
                max = ((max - 1) / 10 + 1) * 10
                left = left.copy(minValue = min, maxValue = max)
            }
            if (line.type == SensorType.HeartRate.value) {
                min = (min / 10) * 10
                if (min + 150 >= max) max = min + 150
                else if (min + 200 >= max) max = min + 200
                else max = ((max - 1) / 10 + 1) * 10
                right = right.copy(minValue = min, maxValue = max)
            }
        }

        return chart.copy(maxLoadInCurves = maxLoad, unitLoadL = left, unitLoadR = right)
    }

    fun roundUpDuration(duration: Int, prep: Boolean): Int {
        // Rounds up to whole steps. With prep, unit 10 uses steps of 100, unit 600 steps of 3000
        // and the hour unit steps of one hour: 2350 becomes 2400. Without prep the step is the
        // unit. Any duration of 0 or less yields one step.
        val durationUnit = getDurationUnit(duration)
        val oneValue = if (prep) when (durationUnit) {
            DIAGRAM_CALC_DURATION_UNIT -> 5 * durationUnit
            DIAGRAM_LONG_DURATION_UNIT_DEF -> durationUnit
            else -> 10 * durationUnit
        } else durationUnit
        return ((duration - 1) / oneValue + 1) * oneValue
    }

    fun onLineChipClicked(line: LineData) {
        // Only lines bound to a sensor and showing no value, -1, qualify.
        if (line.curve.sensor.isEmpty() || line.currentValue != -1) return
        // The sensor must be in the stored sensor list and disconnected before a connect is
        // started.
        getSensorData(line.sensorAddress)?.let { sensor ->
            if (!sensor.connected) viewModelScope.launch {
                try {
                    bleHandler.connect(line.sensorAddress)
                } catch (e: Exception) {
                    errorHandler(e)
                }
            }
        }
    }

    fun onLoadClicked(load: LoadData) {
        // Load editing opens only during a measurement or on an unsaved chart, and not when an
        // edit is already open; the field starts with the current load text.
        if ((_state.value.measureRunning || _state.value.chart.isNew()) && _state.value.loadEdit == null) {
            _state.value = _state.value.copy(
                loadEdit = formatter.formatLoadValue(load, load.currentValue)
            )
        }
    }

    fun cancelLoadEdit() {
        _state.value = _state.value.copy(loadEdit = null)
    }

    fun setLoadEditValue(text: String) {
        if (_state.value.loadEdit != null) {
            _state.value = _state.value.copy(loadEdit = text)
        }
    }

    /**
     * Offers suggestions only while a load is being edited: power gets current plus 20, 25 and 30,
     * and treadmill speed gets formatter suggestions; other types get none.
     */
    fun suggestLoadValues(): List<String> {
        if (_state.value.loadEdit != null) {
            val load = _state.value.chart.load ?: return emptyList()
            return when (load.curve.type) {
                SensorType.BikePower.value -> suggestPowerLoadValues(load.currentValue)

                SensorType.TreadmillSpeedControl.value -> suggestTreadmillSpeedLoadValues(load.currentValue)

                else -> listOf()
            }
        }
        return listOf()
    }

    fun suggestPowerLoadValues(currentValue: Int): List<String> {
        val res = arrayListOf<String>()
        res.add(
            formatter.formatSensorValue(
                type = SensorType.BikePower.value,
                value = currentValue + 20
            )
        )
        res.add(
            formatter.formatSensorValue(
                type = SensorType.BikePower.value,
                value = currentValue + 25
            )
        )
        res.add(
            formatter.formatSensorValue(
                type = SensorType.BikePower.value,
                value = currentValue + 30
            )
        )
        return res
    }

    fun suggestTreadmillSpeedLoadValues(currentValue: Int): List<String> {
        return formatter.suggestTreadmillSpeedLoadValuesKmh(currentValue)
    }

    fun doneLoadEdit() {
        if (_state.value.loadEdit != null) {
            val curChart = _state.value.chart
            val load = curChart.load
            if (load != null) {
                try {
                    // A parse failure throws and is swallowed below, so invalid text simply closes
                    // the editor.
                    val value = formatter.parseLoadEditValue(
                        type = load.curve.type,
                        text = _state.value.loadEdit!!
                    )
                    // Negative or unchanged values are ignored. A point is recorded only while
                    // measuring, so an unsaved chart only changes its start value.
                    if (value >= 0 && value != load.currentValue) {
                        val values = load.values.toMutableList()
                        if (_state.value.measureRunning) values.add(
                            PointEntity(
                                load.curve.id,
                                currentDurationDec,
                                value
                            )
                        )
                        // A load of 0 is a collapse, so the countdown timer is stopped, which can
                        // end the timer loop.
                        if (value == 0) stopTimer()
                        _state.value = _state.value.copy(
                            chart = curChart.copy(
                                load = load.copy(
                                    currentValue = value,
                                    values = values
                                )
                            )
                        )
                    }
                } catch (e: Exception) {
                }
            }
        }
        // The editor is closed in every case, including ignored or invalid input.
        _state.value = _state.value.copy(loadEdit = null)
    }



    // Start edit diagnostic data, e.g. load type for the next measure
    fun startSetType() {
        // Only an unsaved chart that is not being measured can have its type changed.
        if (state.value.measureRunning) {
            // disallowed
            return
        }

        val chart = state.value.chart
        if (!chart.isNew()) {
            return
        }

        var load = LoadEditData(
            diagnosticType = chart.diagnostic.type
        )
        // An existing load prefills sensor type, title, start value and automatic steps.
        chart.load?.let { chartLoad ->
            load = LoadEditData(
                diagnosticType = chart.diagnostic.type,
                sensorType = chartLoad.curve.type,
                title = chartLoad.curve.title,
                startValue = chartLoad.currentValue,
                automatic = chartLoad.automatic
            )
        }

        _state.value = _state.value.copy(
            typeEdit = load
        )
    }

    // Change the diagnostic type while it is being edited
    fun setEditDiagnosticType(type: DiagnosticType) {
        _state.value.typeEdit?.let { oldStatus ->
            val newStatus = oldStatus.copy(
                diagnosticType = type.value,
                title = ""
            )
            _state.value = _state.value.copy(typeEdit = newStatus)
        }
    }

    @Composable
    fun suggestTypeLoads(diagnosticType: Int) =
        measure.suggestTypeLoads(diagnosticType, formatter)

    fun cancelTypeEdit() {
        _state.value = _state.value.copy(
            typeEdit = null,
            loadEdit = null
        )
    }

    fun setTypeEditLoad(load: LoadEditData) {
        _state.value = _state.value.copy(
            typeEdit = load,
            loadEdit = null
        )
    }

    /**
     * Turns the edit into a load curve without a sensor address, with a fixed color and the chosen
     * start value and steps, and sets the diagnostic type; the chart load is replaced as a whole.
     */
    fun doneTypeEdit() {
        _state.value.typeEdit?.let { edit ->
            // store to chart
            var chart = state.value.chart
            val curve = CurveEntity(
                diagnosticid = chart.diagnostic.id,
                type = edit.sensorType,
                isload = true,
                color = 0xFF6A00,
                title = edit.title,
                sensor = ""
            )
            val load = LoadData(
                curve = curve,
                currentValue = edit.startValue,
                automatic = edit.automatic
            )
            chart = chart.copy(
                diagnostic = chart.diagnostic.copy(
                    type = edit.diagnosticType
                ),
                load = load
            )

            // done, store in state
            _state.value = _state.value.copy(
                chart = chart,
                typeEdit = null,
                loadEdit = null
            )
        }
    }

    // start the measure after the user pressed the start button. Measure might be a new chart or an existing one
    fun onStartMeasure() {
        if (state.value.measureRunning) {
            // disallowed
            return
        }

        var chart = _state.value.chart
        val persons = _state.value.persons
        val person = persons.current
        // Measuring a stored chart starts a new one for the current person, built from the
        // currently selected sensors; without a current person nothing starts.
        if (!chart.isNew()) {
            if (person == null) {
                // stored chart and no current person, disallowed
                return
            }
            // the chart exists in database. Create a new one and reuse settings (persons, lines)
            chart = createChart(person.person, autoConnectSensors = false)
        }
        var load = chart.load
        // A start load above 0 becomes the first load point at time 0; with 0 the load starts
        // without points.
        if (load != null && load.currentValue > 0) {
            // add the start value as first record
            val startvalue = load.currentValue
            load = load.copy(values = listOf(
                PointEntity(
                    curveid = load.curve.id,
                    time = 0,
                    value = startvalue
                )
            ))
        }
        // Each line starts with a point at time 0 holding its current value, which is -1 for a
        // disconnected sensor.
        val lines = chart.lines.map { line ->
            val values = listOf(
                PointEntity(
                    curveid = line.curve.id,
                    time = 0,
                    value = line.currentValue
                )
            )
            line.copy(values = values)
        }
        // startDec is the base of currentDurationDec for all later points.
        chart = chart.copy(
            startDec = currentTimeDec,
            lines = lines,
            load = load
        )

        // run coroutine
        viewModelScope.launch {
            runStartMeasure(person, chart, persons)
        }
    }

    // collapse the load controls; a changed load is reset to 0
    fun onLoadCollapse() {
        val chart = _state.value.chart
        chart.load?.let { load ->
            try {
                // The collapse target is always 0, so only a load that is not already 0 is
                // changed.
                val currentLoad = 0

                if (currentLoad != load.currentValue) {
                    // load changed
                    val values = load.values.toMutableList()
                    if (_state.value.measureRunning) {
                        // store value to view as well
                        values.add(
                            PointEntity(
                                curveid = load.curve.id,
                                time = currentDurationDec,
                                value = currentLoad
                            )
                        )
                    }
                    // stop timer, if running. This alone might end the measurement
                    stopTimer()

                    // have the load controls reflect the new load value. Also set load values (view)
                    _state.value = _state.value.copy(
                        chart = chart.copy(load = load.copy(currentValue = 0, countDown = "", values = values))
                    )
                }
            } catch (exc: Exception) {
                logException("on load collapse", exc)
            }
        }

        // data being edited is not relevant anymore
        _state.value = _state.value.copy(
            typeEdit = null,
            loadEdit = null
        )
    }

    fun onDiagnosticBackHandler() {
        // While measuring, back only asks for confirmation; otherwise it leaves the screen.
        if (_state.value.measureRunning) {
            // disallow, user needs to press button to stop a measurement
            setAskStopMeasure(true)
        } else {
            navController.navigateUp()
        }
    }

    fun setAskStopMeasure(set: Boolean) {
        // The state is written only when the flag actually changes.
        if (state.value.askStopMeasure != set) {
            _state.value = _state.value.copy(
                askStopMeasure = set
            )
        }
    }

    /**
     * Closes the confirmation, stops timer and simulator, saves the chart with its derived data,
     * refreshes the person's diagnostics and finally tells each sensor line to stop.
     */
    fun onStopMeasure() {
        setAskStopMeasure(false)
        val chart = _state.value.chart

        // must run in coroutine
        viewModelScope.launch {
            try {
                // if timer runs, stop it. if simulator runs, stop it
                stopTimer()
                stopSimulator()

                // allow the screen to turn off again
                platform.keepScreenOn(false)

                var persons = _state.value.persons
                val person = persons.current

                var load = chart.load
                // A countdown text would otherwise stay in the stored chart.
                if (load != null && load.countDown.isNotEmpty()) {
                    // clear the countdown
                    load = load.copy(countDown = "")
                }

                // The start time is zeroed so the stored chart is not treated as running;
                // without a current person an empty PersonEntity is passed.
                val chartStored = repository.saveDiagnostic(
                    prepareLoadsAndTransient(
                        chart.copy(
                            startDec = 0,
                            load = load,
                        ),
                        person = person?.person ?: PersonEntity()
                    ),
                    shouldAutoUpload(),
                    getTransferCredentials()
                )

                // The diagnostics list is reloaded only when the stored chart belongs to the
                // current person.
                if (person != null && person.person.id == chartStored.diagnostic.personid) {
                    // same person, update diagnostic list
                    val diagnostics = repository.getDiagnosticsForPerson(
                        chartStored.diagnostic.personid
                    )
                    persons = persons.copy(
                        current = person.copy(diagnostics = diagnostics)
                    )
                }


                // The stored chart with repository ids replaces the measured one, and
                // measureRunning is cleared in the same write.
                _state.value = _state.value.copy(
                    measureRunning = false,
                    persons = persons,
                    chart = chartStored
                )

                // stop receiving signals on all lines
                for (line in chartStored.lines) {
                    val address = line.sensorAddress
                    // Lines without a sensor address are skipped.
                    if (address.isNotEmpty()) {
                        bleHandler.sendStartStop(address, false)
                    }
                }
            } catch (exc: Exception) {
                errorHandler(exc)
            }
        }
    }

    fun beepForSwitch(done: Boolean) {
        viewModelScope.launch {
            runBeepForSwitch(done)
        }
    }

    fun formatChartPositionsTime(): String {
        val chart = _state.value.chart
        val positionDsec = chart.timePositionDsec
        // A marker outside 0..duration, such as before the first click, gives an empty text.
        if ((positionDsec !in 0..chart.duration)) {
            return ""
        }

        return formatter.formatDuration(positionDsec, chart.durationUnit)
    }

    fun setDiagramPositions(pos: DiagramPositions) {
        _state.value = _state.value.copy(diagramPositions = pos)
    }

    val chart get() = _state.value.chart

    // true if the time position lies within the chart duration
    fun hasValidChartPosition(): Boolean {
        val chart = _state.value.chart
        return (chart.timePositionDsec in 0..chart.duration)
    }


    /**
     * Maps a screen x between the diagram's left and right edges to a time: with edges 100 and 500
     * and x 300, position 0.5 on a 9000 duration gives 4500.
     */
    fun setChartPosition(x: Float)  // update the marker in the chart
    {
        val chart = _state.value.chart
        // A chart without duration has no time axis, so clicks are ignored.
        if (chart.duration <= 0) {
            return
        }
        val diagramPositions = _state.value.diagramPositions
        val start = diagramPositions.leftX
        val end = diagramPositions.rightX

        val chartPos = (x - start) / (end - start)
        val timeDsec = (chartPos * chart.duration).toInt()

        // During a measurement or on an unsaved chart, live values stay and only the marker moves.
        if (_state.value.measureRunning || chart.isNew()) {
            _state.value = _state.value.copy (
                chart = chart.copy(timePositionDsec = timeDsec)
            )
            return
        }
        // prepare the values of the curves at the marker position
        var changed = false
        val lines = mutableListOf<LineData>()
        chart.lines.forEach { line ->
            val value = if (timeDsec in 0..chart.duration)
                getValueAtTime(line.values, timeDsec)
            else 0

            if (value != line.currentValue) {
                changed = true
                lines.add(line.copy(currentValue = value))
            }
            else {
                lines.add(line)
            }
        }

        // prepare the load value at the marker position
        var load = chart.load
        if (load != null) {
            // The load is interpolated at the marker; outside the chart it is -1, which
            // getLoadValueText shows as empty.
            val loadValue = if (timeDsec in 0..chart.duration) {
                getCalculatedLoadAtTime(load.values, timeDsec)
            } else {
                -1
            }

            if (loadValue != load.currentValue) {
                changed = true
                load = load.copy(currentValue = loadValue)
            }
        }

        // Both branches move the marker; lines and load are replaced only when a value differs.
        if (changed) {
            _state.value = _state.value.copy(
                chart = chart.copy(
                    lines = lines,
                    load = load,
                    timePositionDsec = timeDsec
                )
            )
        }
        else {
            _state.value = _state.value.copy(
                chart = chart.copy(
                    timePositionDsec = timeDsec
                )
            )
        }
    }

    /**
     * Returns the value of the last point at or before the time, as a step function; points must
     * be in time order because the loop stops at the first later one. No such point gives 0.
     */
    protected fun getValueAtTime(points: List<PointEntity>, timeDsec: Int) : Int
    {
        if (timeDsec < 0)
            return 0  // dont show the value if it is outside the chart range

        var last = 0
        for (point in points) {
            if (point.time > timeDsec)
                break

            last = point.value
        }
        return last
    }


    /**
     * Returns the first point's value, or 0 for an empty list.
     */
    protected fun getFirstValue(points: List<PointEntity>) : Int
    {
        points.forEach {
            return it.value
        }
        return 0
    }

    /**
     * Returns -1 for an empty list, so callers can tell it apart from a recorded 0.
     */
    protected fun getMaximumValue(points: List<PointEntity>) : Int
    {
        var max = -1
        points.forEach {
            max = kotlin.math.max (max, it.value)
        }
        return max
    }

    /**
     * Takes the highest value over all lines of the type; -1 when none has points.
     */
    fun getMaximumValue(chart: ChartData, type: Int) : Int
    {
        var max = -1
        chart.lines.forEach {
            if (it.curve.type == type) {
                max = kotlin.math.max(max, getMaximumValue(it.values))
            }
        }
        return max
    }

    fun getMaximumHeartRateValue(chart: ChartData) : Int
    {
        return getMaximumValue(chart, SensorType.HeartRate.value)
    }

    /**
     * Returns the load at a time, ramping linearly from the previous step to the last reached one.
     * If the ramp took 300 tenths, a previous load of 100 and a step to 150 at 3000 give 125 at
     * time 3150 and 150 from 3300 on.
     */
    fun getCalculatedLoadAtTime(
        points: List<PointEntity>,
        time: Int,
        ignoreLoadCollapse: Boolean = false
    ) : Int  // interpolate the load while it rises to the last reached step
    // ignoreLoadCollapse skips the points with the value 0
    {
        if (time < 0)
            return 0  // dont show the value if it is outside the chart range

        // Ramp length from the measure model, in tenths of a second.
        val timeToReachLoadDec = measure.timeDecToReachLoad

        var previous = 0
        var point: PointEntity? = null
        for (item in points) {
            if (item.time > time)
                break

            if (ignoreLoadCollapse && item.value == 0)
                continue
            // previous holds the value of the point before the last reached one, or 0 for the
            // first point.
            previous = point?.value ?: 0
            point = item
        }
        if (point != null) {
            // A reached point of 0 or less is a collapse and returns 0 at once, without a ramp.
            if (point.value <= 0) {
                return 0
            }
            else if (point.time + timeToReachLoadDec <= time) {
                return point.value
            }
            val percentage = (time - point.time).toFloat() / timeToReachLoadDec
            val offset = point.value - previous
            previous += (offset * percentage).toInt()
        }
        // Without any point at or before the time the result is 0.
        return previous
    }

    val currentTimeSec: Long
        get() {
            return repository.currentTimeSec
        }

    /**
     * Current time in tenths of a second, derived from the repository's millisecond clock.
     */
    val currentTimeDec: Int
        get() {
            return (repository.currentTimeMs / 100).toInt()
        }

    /**
     * 0 when not measuring, so values recorded outside a measurement land at time 0.
     */
    val currentDurationDec : Int get()  // get the recording length while a measurement is running
    {
        return if (_state.value.measureRunning) {
            val chart = _state.value.chart
            currentTimeDec - chart.startDec
        }
        else {
            0
        }
    }

    /**
     * Ignored while measuring and without a current person; the chart is loaded and prepared for
     * that person before the Diagram screen opens.
     */
    fun openDiagnostic(diagnostic: DiagnosticEntity)  // open the diagram of a diagnostic
    {
        if (_state.value.measureRunning)
            return
        val currentPerson = _state.value.persons.current
        if (currentPerson != null) {
            _state.value = _state.value.copy(
                loading = Res.string.loading_data
            )
            viewModelScope.launch {  // the next part will take some time, so it is moved to the background
                try {
                    var chart = repository.loadChart(diagnostic.id)
                    chart = prepareLoadsAndTransient(chart, currentPerson.person)
                    _state.value = _state.value.copy(
                        message = null,
                        loading = null,
                        chart = chart
                    )
                    navController.navigate("Diagram")
                }
                catch (ex: Exception) { errorHandler(ex) }
            }
        }
    }

    /**
     * Same as openDiagnostic, but opens the load diagram screen.
     */
    fun openLoadDiagram(diagnostic: DiagnosticEntity)  // open the load diagram of a diagnostic
    {
        if (_state.value.measureRunning)
            return
        val currentPerson = _state.value.persons.current
        if (currentPerson != null) {
            _state.value = _state.value.copy(
                loading = Res.string.loading_data
            )
            viewModelScope.launch {  // the next part will take some time, so it is moved to the background
                try {
                    var chart = repository.loadChart(diagnostic.id)
                    chart = prepareLoadsAndTransient(chart, currentPerson.person)
                    _state.value = _state.value.copy(
                        message = null,
                        loading = null,
                        chart = chart
                    )
                    navController.navigate("LoadDiagram")
                }
                catch (ex: Exception) { errorHandler(ex) }
            }
        }
    }

    /**
     * Titles and load axes are recalculated after removal; colors stay as they were.
     */
    fun removeLoadCurve(curve: LoadCurve)  // delete a load curve of the curves list
    {
        var chart = _state.value.chart
        val loadCurves = chart.loadCurves.toMutableList()
        loadCurves.remove(curve)

        chart = chart.copy(
            loadCurves = generateTitleForLoadCurves(loadCurves)
        )
        chart = prepareMinMaxLoad(chart)
        _state.value = _state.value.copy(
            chart = chart
        )
    }

    /**
     * The curve search runs only the first time, with empty text and a current person; otherwise
     * the page opens with the cached items.
     */
    fun startAddLoadCurve() // open the page to add load curves, searching them first if needed
    {
        val addCurve = _state.value.addCurve
        val persons = _state.value.persons
        if (addCurve.items.isEmpty() && persons.current != null) {
            viewModelScope.launch {
                try {  // collect the curves with the same diagnostic type
                    val chart = _state.value.chart

                    val items = repository.findAddCurve(
                        getAccountId(),
                        chart.diagnostic.type,
                        "",
                        persons.current.person
                    )

                    _state.value = _state.value.copy(
                        message = null,
                        addCurve = addCurve.copy(items, "")
                    )
                    navController.navigate("AddLoadCurve")
                } catch (ex: Exception) {
                    errorHandler(ex)
                }
            }
        }
        else {
            // open the page without searching
            _state.value = _state.value.copy(
                message = null
            )
            navController.navigate("AddLoadCurve")
        }
    }

    /**
     * Each text change searches again within the account and diagnostic type. On failure the text
     * is still stored, with the previous items.
     */
    fun setAddCurveSearchText(text: String) {
        val currentAddCurve = _state.value.addCurve
        if (currentAddCurve.text != text) {
            val personsCurrent = _state.value.persons.current
            val p = personsCurrent?.person ?: PersonEntity()
            viewModelScope.launch {
                val c = _state.value.chart
                try {
                    val list = repository.findAddCurve(getAccountId(),
                        c.diagnostic.type, text, p)
                    _state.value = _state.value.copy(message = null,
                        addCurve = currentAddCurve.copy(items = list,
                        text = text))
                } catch (e: Exception) {
                    _state.value = _state.value.copy(addCurve = currentAddCurve.copy(text = text))
                    errorHandler(e)
                }
            }
        }
    }

    /**
     * Loads the chosen diagnostic and builds its load curves for the person it belongs to. Curves
     * already shown, matched by maxCurveId, are skipped, and nothing changes when the person is
     * not found in the account.
     */
    fun doAddCurve(curve: AddCurveItem) {
        val c = _state.value.chart
        viewModelScope.launch {
            try {
                val lc = repository.loadChart(curve.diagnostic.id)
                val person = repository.getPerson(getAccountId(), curve.diagnostic.personid)
                person?.apply {
                    val list = prepareLoadCurves(lc, person)
                    var chartChanged = false
                    val loadCurves = c.loadCurves.toMutableList()
                    for (lc in list) {
                        val present = loadCurves.find { curve ->
                            curve.maxCurveId == lc.maxCurveId
                        }
                        if (present == null) {
                            loadCurves.add(lc)
                            chartChanged = true
                        }
                    }
                    // Colors, titles and load axes are regenerated only when at least one curve
                    // was added.
                    if (chartChanged) {
                        val chartColors = generateColorsForLoadCurves(loadCurves)
                        val chartTitles = generateTitleForLoadCurves(chartColors)
                        _state.value =  _state.value.copy(
                            message = Message(Res.string.compare_curves_added),
                            menuExpanded = false,
                            chart = prepareMinMaxLoad(c.copy(loadCurves = chartTitles)))
                    }
                }
            } catch (e: Exception) {
                errorHandler(e)
            }
        }
    }

    /**
     * Only marks the diagnostic for a confirmation dialog and closes the menu.
     */
    fun askRemoveDiagnostic(diagnostic: DiagnosticEntity) {
        val currentPersons = _state.value.persons
        _state.value = _state.value.copy(message = null, menuExpanded = false,
            persons = currentPersons.copy(diagnosticToRemove = diagnostic))
    }

    /**
     * While measuring nothing happens; an unsaved chart is just left, and a stored one asks for
     * confirmation.
     */
    fun askRemoveDiagnostic() {
        if(_state.value.measureRunning)
            return

        val c = _state.value.chart
        if (c.isNew()) {
        //on last page (ready save or remove)
            _state.value = _state.value.copy(message = null,
                menuExpanded = false)
            navController.navigateUp()
        } else
            askRemoveDiagnostic(c.diagnostic)
    }

    fun cancelRemoveDiagnostic() {
        val currentPersons = _state.value.persons
        _state.value = _state.value.copy(message = null,
            persons = currentPersons.copy(diagnosticToRemove = null))
    }

    @Suppress("unused")
    fun removeDiagnostic(diagnostic: DiagnosticEntity) {
        // Removes in storage, and remotely when auto upload applies. The list is refreshed and
        // PersonDetail reopened only when the diagnostic belongs to the current person.
        viewModelScope.launch {
            val currentPersons = _state.value.persons
            try {
                val current = currentPersons.current
                val personId =  diagnostic.personid
                repository.removeDiagnostic(diagnostic,
                    shouldAutoUpload(), getTransferCredentials())
                if (current != null && personId == current.person.id) {
                    val list = repository.getDiagnosticsForPerson(personId)

                    _state.value = _state.value.copy(message = null,
                        persons = currentPersons.copy(current =
                        PersonWithDiagnostics(current.person, list), diagnosticToRemove = null))
                    navController.navigate("PersonDetail") { popUpTo("PersonDetail") { inclusive = true } }
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(message = null,
                    persons = currentPersons.copy(diagnosticToRemove = null))
                errorHandler(e)
            }
        }
    }

    fun expandThresholdDropdown(expanded: Boolean) {
        _state.value = _state.value.copy(message = null,
            thresholdDropdownExpanded = expanded)
    }

    /**
     * Returns the index of the first point later than the time, or the list size: with times 0, 10
     * and 20, time 10 gives 2.
     */
    fun findIndexForTime(points: List<PointEntity>, time: Int): Int {
        var i = 0
        for (p in points)
            if (p.time > time)
                return i
            else
                i += 1
        return i
    }

    /**
     * Produces one smoothed point per input point, stopping at the first point whose forward
     * window runs past the data.
     */
    private fun movingAverage(data: List<PointEntity>, seconds: Int): List<PointEntity> {
        val result: MutableList<PointEntity> = ArrayList()
        var index = 0
        for (x in data) {
            val average = average(data, index, seconds)
            if (average == -1)
                break
            result.add(x.copy(value = average))
            ++index
        }
        return result
    }


  /**
   * Merges all lines of the type into one load curve. Color comes from the first line with a
   * nonzero color, and maxCurveId is the highest curve id, which doAddCurve uses to detect curves
   * already shown. There is no curve without a load or points.
   */
  private fun loadCurve(chart: ChartData, type: Int): LoadCurve? {
    val loadData = chart.load ?: return null
    var color = 0
    var maxId = 0L
    val points: MutableList<PointEntity> = mutableListOf()
    for (line in chart.lines) {
      if (line.curve.type != type) continue
      if (line.curve.id > maxId) maxId = line.curve.id
      if (color == 0) color =
        line.curve.color
      points.addAll(line.values)
    }
    if (points.isEmpty()) return null
    // Points are ordered by id, not by time.
    points.sortBy { it.id }
    val loadValues = loadCurve(points, DIAGRAM_CALC_SMOOTH_DURATION, loadData)
    if (loadValues == null) return null
    return LoadCurve(type, loadValues, color, "", maxCurveId = maxId)
  }

  // Averages the values around each point and groups them by the load at that time
  private fun loadCurve(points: MutableList<PointEntity>, duration: Int, loadData: LoadData): MutableList<LoadPoint>? {
    val loadList: MutableList<LoadPoint> = mutableListOf()
    var lastTime = -1
    val count = points.size
    for (i in 0 until count) {
      val point = points[i]
      // Repeated times and values of 0 or less are skipped.
      if (point.time != lastTime && point.value > 0) {
        lastTime = point.time
        val value = average(points, i, duration)
        // Stops at the first point whose averaging window reaches past the data.
        if (value == -1) break
        val loadValue = getCalculatedLoadAtTime(loadData.values, point.time)
        // Only times with a positive load are kept, so the time before the first load and after a
        // collapse is left out.
        if (loadValue > 0) loadList.add(
          LoadPoint(load = loadValue,
            value = value))
      }
    }
    if (loadList.isNotEmpty()) {
      // Groups by load and averages each group with integer division: loads 100, 100 and 150 with
      // values 600, 620 and 580 give 100 with 610 and 150 with 580.
      loadList.sortBy { it.load }
      val result: MutableList<LoadPoint> = mutableListOf()
      var lastLoad = -1
      var sumLoad = 0
      var countLoad = 0
      for (lp in loadList) {
        if (lp.load == lastLoad) {
          sumLoad += lp.value
          countLoad++
          continue
        }
        if (countLoad > 0) result.add(LoadPoint(load = lastLoad, value = sumLoad / countLoad))
        lastLoad = lp.load
        sumLoad = lp.value
        countLoad = 1
      }
      // Adds the last group, which the loop leaves open.
      if (lastLoad > 0 && countLoad > 0) result.add(LoadPoint(load = lastLoad, value = sumLoad / countLoad))
      return result
    }
    return null
  }

  /**
   * Sums positive values of points within duration before and after the given index; the point at
   * first is counted in both passes. For a window of 150 with points every 10, times t-140 to
   * t+140 are included.
   */
  private fun average(points: List<PointEntity>, first: Int, duration: Int): Int { // returns -1 if end is reached
    var i = first
    var point = points[first]
    var sum = 0
    var n = 0
    val time = point.time
    // The backward pass stops at the list start, while the forward pass reaching the end returns
    // -1.
    while ((time - point.time) < duration) {
      if (point.value > 0) {
        sum += point.value
        n++
      }
      i--
      if (i < 0) break
      point = points[i]
    }
    i = first
    point = points[first]
    while ((point.time - time) < duration) {
      if (point.value > 0) {
        sum += point.value
        n++
      }
      i++
      if (i >= points.size) return -1
      point = points[i]
    }
    return sum / n
  }

  /**
   * Closes the dropdown before opening the ranges screen.
   */
  fun onShowRanges() {
    expandThresholdDropdown(false)
    navController.navigate("Ranges")
  }

  fun askRemoveThreshold(range: ThresholdEntity) {
    _state.value = _state.value.copy(message = null, thresholdToRemove = range)
  }

  fun cancelRemoveThreshold() {
    _state.value = _state.value.copy(message = null, thresholdToRemove = null)
  }

  /**
   * Removes in storage first; only then is the threshold dropped from the chart and the zones
   * calculated again.
   */
  fun removeThreshold(threshold: ThresholdEntity) {
    viewModelScope.launch {
      try {
        repository.removeThreshold(threshold, shouldAutoUpload(), getTransferCredentials())
        val chart = _state.value.chart
        val thresholds = chart.thresholds.toMutableList()
        thresholds.remove(threshold)
        _state.value = _state.value.copy(message = null,
          chart = prepareZones(chart.copy(thresholds = thresholds)), thresholdToRemove = null)
      } catch (e: Exception) {
        // On failure the confirmation is closed and the chart keeps the threshold.
        _state.value = _state.value.copy(message = null, thresholdToRemove = null)
        errorHandler(e)
      }
    }
  }

  // Removes every threshold of the chart, in storage as well, and makes the zones again
  fun resetThresholds() {
    // The diagnostic id is taken before the coroutine, while the chart is read again after saving.
    expandThresholdDropdown(false)
    val diagnosticId = _state.value.chart.diagnostic.id
    viewModelScope.launch {
      try {
        repository.saveThresholds(diagnosticId, emptyList(), shouldAutoUpload(), getTransferCredentials())
        val chart = _state.value.chart
        _state.value = _state.value.copy(message = null,
          chart = prepareZones(chart.copy(thresholds = emptyList())))
      } catch (e: Exception) {
        errorHandler(e)
      }
    }
  }

  /**
   * Asks the domain whether every threshold type it knows is present.
   */
  fun containsAllThresholds(): Boolean {
    val thresholds = _state.value.chart.thresholds
    return domain.containsAllThresholds(thresholds)
  }

  /**
   * Keeps the list in time order, which getThresholdBefore and getThresholdAfter rely on.
   */
  protected fun addThreshold(thresholds: MutableList<ThresholdEntity>, threshold: ThresholdEntity) {
    thresholds.add(threshold)
    thresholds.sortBy { it.time }
  }

  /**
   * Fills in missing types in the state only, without storing them, and recalculates the zones.
   */
  fun addThresholds() {
    val chart = _state.value.chart
    val thresholds = chart.thresholds.toMutableList()
    addThresholds(chart, thresholds)
    _state.value = _state.value.copy(message = null,
      chart = prepareZones(chart.copy(thresholds = thresholds)))
  }

  protected fun containsThreshold(thresholds: List<ThresholdEntity>, type: Int): Boolean {
    for (t in thresholds) if (t.type == type) return true
    return false
  }

  /**
   * Each missing type is added at time 0 with the first load value, or 0 without a load, and a
   * heart rate of 50.
   */
  fun addThresholds(chart: ChartData, thresholds: MutableList<ThresholdEntity>) {
    val types = getThresholdTypes()
    val firstValue = getFirstValue(chart.load?.values ?: listOf())
    types.forEach { type ->
      if (!containsThreshold(thresholds, type.value))
        addThreshold(thresholds, ThresholdEntity(
          chart.diagnostic.id,
          type = type.value,
          time = 0,
          loadvalue = firstValue,
          heartrate = 50
        ))
    }
  }

  fun getThresholdTypes(): List<ThresholdType> {
    return domain.getThresholdTypes()
  }

  /**
   * Returns the last threshold at or before the position in the time-ordered list, or null.
   */
  fun getThresholdBefore(
    thresholds: List<ThresholdEntity>,
    pos: Int
  ): ThresholdEntity? {
    var before: ThresholdEntity? = null
    for (t in thresholds) {
      if (t.time > pos) break
      before = t
    }
    return before
  }

  /**
   * The threshold after selected time position.
   */
  fun getThresholdAfter(
    thresholds: List<ThresholdEntity>,
    pos: Int
  ): ThresholdEntity? {
    // Returns the first threshold later than the position, or null.
    for (t in thresholds) {
      if (t.time > pos)
        return t
    }
    return null
  }

  /**
   * The domain decides which types fit between the thresholds around the marker.
   */
  fun getThresholdTypesForDropdown(): List<ThresholdType> {
    val chart = _state.value.chart
    val pos = chart.timePositionDsec
    val thresholds = chart.thresholds
    val before = getThresholdBefore(thresholds, pos)
    val after = getThresholdAfter(thresholds, pos)
    return domain.getThresholdTypesForDropdown(before?.type, after?.type)
  }

  fun startEditThreshold(threshold: ThresholdEntity) {
    // Time, load and heart rate are turned into text for the edit fields.
    val edit = ThresholdEditData(
      type = threshold.type,
      time = formatter.formatDuration(threshold.time, _state.value.chart.durationUnit),
      load = formatter.formatLoadValue(currentLoadType, threshold.loadvalue),
      heartrate = formatter.formatHeartRate(threshold.heartrate)
    )
    _state.value = _state.value.copy(message = null, thresholdEdit = edit)
  }

  fun cancelEditThreshold() {
    _state.value = _state.value.copy(message = null, thresholdEdit = null)
  }

  fun setThresholdEditTime(text: String) {
    _state.value.thresholdEdit?.let { _state.value = _state.value.copy(thresholdEdit = it.copy(time = text)) }
  }

  fun setThresholdEditHeartrate(text: String) {
    _state.value.thresholdEdit?.let {
      _state.value = _state.value.copy(thresholdEdit = it.copy(heartrate = text)) }
  }

  fun setThresholdEditLoad(text: String) {
    _state.value.thresholdEdit?.let { _state.value = _state.value.copy(thresholdEdit = it.copy(load = text)) }
  }


    /**
     * Copies the marker's values into the edit fields. Time is taken only strictly inside the
     * chart, load only above 0, and heart rate only from the first heart rate line with a positive
     * value; otherwise the old text stays.
     */
    fun readCurrentToEditThreshold() {
        expandThresholdDropdown(false)

        val thresholdEdit = _state.value.thresholdEdit
        if (thresholdEdit == null) {
            return
        }

        val chart = _state.value.chart

        var time = thresholdEdit.time
        var heartrate = thresholdEdit.heartrate
        var load = thresholdEdit.load

        val t = chart.timePositionDsec
        if (t > 0 && t < chart.duration) {
            time = formatter.formatDuration(t, chart.durationUnit)
        }
        val l = chart.load?.currentValue ?: 0
        if (l > 0) {
            load = formatter.formatLoadValue(currentLoadType, l)
        }

        for (line in chart.lines) {
            if (line.curve.type != SensorType.HeartRate.value) {
                continue
            }
            if (line.currentValue > 0) {
                heartrate = formatter.formatHeartRate(line.currentValue)
            }
            break
        }

        _state.value =
            _state.value.copy(
                thresholdEdit = thresholdEdit.copy(
                    time = time,
                    load = load,
                    heartrate = heartrate
                )
            )
    }

    /**
     * Closes the editor first. Time, heart rate and load must each parse to more than 0, checked
     * in that order, and the first failure shows an error with the entered text.
     */
    fun doneEditThreshold() {
        val thresholdEdit = _state.value.thresholdEdit
        if (thresholdEdit == null) {
            return
        }
        _state.value =
            _state.value.copy(
                thresholdEdit = null
            )

        val chart = _state.value.chart
        val thresholds = chart.thresholds.toMutableList()

        try {
            val time: Int = formatter.parseDuration(thresholdEdit.time)
            if (time <= 0) {
                _state.value =
                    _state.value.copy(
                        message = Message(
                            Res.string.err_invalid_time,
                            thresholdEdit.time,
                            typeError = true
                        )
                    )
                return
            }

            val heartrate: Int = formatter.parseHeartRate(thresholdEdit.heartrate) ?: 0
            if (heartrate <= 0) {
                _state.value =
                    _state.value.copy(
                        message = Message(
                            Res.string.err_invalid_heartrate,
                            thresholdEdit.heartrate,
                            typeError = true
                        )
                    )
                return
            }

            val load: Int = formatter.parseLoadEditValue(currentLoadType, thresholdEdit.load)
            if (load <= 0) {
                _state.value =
                    _state.value.copy(
                        message = Message(
                            Res.string.err_invalid_load,
                            thresholdEdit.load,
                            typeError = true
                        )
                    )
                return
            }

            // The first threshold of the same type is replaced; otherwise a new one is created.
            var threshold: ThresholdEntity? = null
            for (t in thresholds) {
                if (t.type == thresholdEdit.type) {
                    threshold = t
                    break
                }
            }

            val thresholdToSave =
                if (threshold != null) {
                    thresholds.remove(threshold)
                    threshold.copy(
                        time = time,
                        loadvalue = load,
                        heartrate = heartrate
                    )
                } else {
                    ThresholdEntity(
                        chart.diagnostic.id,
                        thresholdEdit.type,
                        time,
                        load,
                        heartrate,
                    )
                }

            // Saving runs in the background; zones are calculated with the resulting list even
            // when saving failed.
            viewModelScope.launch {
                try {
                    val savedThreshold =
                        repository.saveThreshold(
                            thresholdToSave,
                            shouldAutoUpload(),
                            getTransferCredentials()
                        )

                    addThreshold(thresholds, savedThreshold)
                } catch (e: Exception) {
                    errorHandler(e)
                }

                _state.value = _state.value.copy(
                    chart = prepareZones(
                        chart.copy(
                            thresholds = thresholds
                        )
                    )
                )
            }
        } catch (e: Exception) {
            // Parse errors end the edit silently; the editor is already closed.
            return
        }
    }

    /**
     * Creates or replaces the threshold of the given type from the marker's time, load and first
     * heart rate value, then stores the whole list and recalculates the zones. Time outside the
     * chart becomes 0.
     */
    fun readCurrentToThreshold(type: ThresholdType) {
        expandThresholdDropdown(false)

        val chart = _state.value.chart
        val thresholds = mutableListOf<ThresholdEntity>()

        var time = 0
        var heartrate = 0

        val t = chart.timePositionDsec
        if (t > 0 && t < chart.duration) {
            time = t
        }

        val load = chart.load?.currentValue ?: 0

        for (line in chart.lines) {
            if (line.curve.type != SensorType.HeartRate.value) {
                continue
            }
            if (line.currentValue > 0) {
                heartrate = line.currentValue
            }
            break
        }

        // Keep every other threshold; the one of the requested type gets replaced
        var threshold: ThresholdEntity? = null
        for (t in chart.thresholds) {
            if (t.type == type.value) {
                threshold = t
            } else {
                thresholds.add(t)
            }
        }

        val thresholdToSave =
            if (threshold != null) {
                threshold.copy(
                    time = time,
                    loadvalue = load,
                    heartrate = heartrate
                )
            } else {
                ThresholdEntity(chart.diagnostic.id, type.value, time, load, heartrate)
            }

        // The domain gets the chart, the new threshold and the other thresholds before the new one
        // is added.
        domain.calculateExtraZones(chart, thresholdToSave, thresholds)

        viewModelScope.launch {
            try {
                // The state is updated after the attempt, so the chart shows the new list even
                // when storing failed.
                addThreshold(thresholds, thresholdToSave)

                repository.saveThresholds(
                    chart.diagnostic.id,
                    thresholds,
                    shouldAutoUpload(),
                    getTransferCredentials()
                )
            } catch (e: Exception) {
                errorHandler(e)
            }
            _state.value = _state.value.copy(
                chart = prepareZones(chart.copy(thresholds = thresholds))
            )
        }
    }

    /**
     * Maps threshold types to names; Begin uses the minimum load text and DevelopmentEnd the
     * maximum load text.
     */
    fun getThresholdTypeStringResource(type: Int): StringResource {
        return when (type) {
            ThresholdType.Begin.value -> Res.string.minimum_load
            ThresholdType.RegenerativeRangeEnd.value -> Res.string.regenerative_range_end
            ThresholdType.BasicEnduranceStep.value -> Res.string.basic_endurance_step
            ThresholdType.IndividualAnaerobicBegin.value -> Res.string.individual_anaerobic_begin
            ThresholdType.IndividualAnaerobicThreshold.value -> Res.string.individual_anaerobic_threshold
            ThresholdType.IndividualAnaerobicEnd.value -> Res.string.individual_anaerobic_end
            ThresholdType.DevelopmentEnd.value -> Res.string.maximum_load
            else -> Res.string.unknown
        }
    }

    /**
     * Short labels for the same types, used for threshold names in the diagram.
     */
    fun getThresholdTypeShortcutStringResource(type: Int): StringResource {
        return when (type) {
            ThresholdType.Begin.value -> Res.string.minimum_load_shortcut
            ThresholdType.RegenerativeRangeEnd.value -> Res.string.regenerative_range_shortcut
            ThresholdType.BasicEnduranceStep.value -> Res.string.basic_endurance_shortcut
            ThresholdType.IndividualAnaerobicBegin.value -> Res.string.individual_anaerobic_begin_shortcut
            ThresholdType.IndividualAnaerobicThreshold.value -> Res.string.individual_anaerobic_threshold_shortcut
            ThresholdType.IndividualAnaerobicEnd.value -> Res.string.individual_anaerobic_end_shortcut
            ThresholdType.DevelopmentEnd.value -> Res.string.maximum_load_shortcut
            else -> Res.string.unknown
        }
    }

    /**
     * Zone labels; the anaerobic step zone reuses the anaerobic threshold shortcut.
     */
    fun getZoneTypeShortcutStringResource(type: Int): StringResource {
        return when (type) {
            ZoneType.Regenerative.value -> Res.string.regenerative_range_shortcut
            ZoneType.BasicEndurance1.value -> Res.string.basic_endurance1_shortcut
            ZoneType.BasicEndurance2.value -> Res.string.basic_endurance2_shortcut
            ZoneType.IndividualAnaerobicStep.value -> Res.string.individual_anaerobic_threshold_shortcut
            ZoneType.Development.value -> Res.string.development_range_shortcut
            else -> Res.string.unknown
        }
    }

    @Composable
    fun getThresholdTypeText(type: Int): String {
        return stringResource(getThresholdTypeStringResource(type))
    }

    @Composable
    fun getThresholdTypeShortcutText(type: Int): String {
        return stringResource(getThresholdTypeShortcutStringResource(type))
    }


    @Composable
    fun getZoneTypeShortcutText(type: Int) = stringResource(getZoneTypeShortcutStringResource(type))

    /**
     * Collects all localized texts, units, threshold and zone labels and the logo the diagram
     * drawing needs. For print the background is null; on screen it is the theme background.
     */
    @Composable
    fun getDiagramSettings(forPrint: Boolean = true): DiagramSettings {
        val chartData = _state.value.chart
        val unitL = getSensorUnitLongText(chartData.unitL)
        val unitR = getSensorUnitLongText(chartData.unitR)
        val unitTime = formatter.getDurationUnitText(chartData.durationUnit)
        val loadType = chartData.load?.curve?.type ?: 0
        val loadUnit = getSensorUnitText(loadType)
        val loadCollapseShortcut = stringResource(Res.string.load_collapse_shortcut)
        val thresholdNames = mutableMapOf<Int, String>()
        for (t in chartData.thresholds)
            // Labels exist only for thresholds present on the chart, while every zone type of the
            // domain gets one.
            thresholdNames[t.type] = getThresholdTypeShortcutText(t.type)
        val zoneNames = mutableMapOf<Int, String>()
        for (z in domain.getZoneTypes())
            zoneNames[z.value] = getZoneTypeShortcutText(z.value)
        val logo = imageResource(Res.drawable.logo)
        return DiagramSettings(
            background = if (forPrint) null else MaterialTheme.colors.background,
            unitTextL = unitL,
            unitTextR = unitR,
            unitTextTime = unitTime,
            loadCollapseText = loadCollapseShortcut,
            unitLoadText = loadUnit,
            thresholdNames = thresholdNames,
            zoneNames = zoneNames,
            defaultLogo = logo)
    }

    /**
     * Compares the login's account id, so it stays false until a login is in the state.
     */
    fun isTestAccount() = _state.value.login.accountid == TEST_ACCOUNT_ID

    /**
     * The test account never expires; others follow isExpiredAccount(date).
     */
    fun isExpiredAccount(): Boolean
    {
        if (isTestAccount())
            return false
        else
            return isExpiredAccount(_state.value.account.valid)
    }

    /**
     * The test account's login never expires; others ask the repository.
     */
    fun isExpiredLogin(): Boolean {
        return if (isTestAccount())
            false
        else
            repository.isExpiredLogin(_state.value.login)
    }

    /**
     * A missing date counts as expired; the valid-until day itself is still valid.
     */
    fun isExpiredAccount(date: LocalDate?): Boolean {
        if (date == null)
            return true
        if (date < repository.getCurrentDate())
            return true
        return false
    }

    fun isSynchronizing() = _state.value.synchronizing

    fun isLoginSuccess() = _state.value.login.checkStatus == LoginStatus.Success.value

    /**
     * Does nothing for the test account, during a running sync or offline. It repeats synchronize
     * while it reports changes, then reloads account and templates; the done message appears only
     * after success.
     */
    fun startSynchronize() {
        if (isTestAccount()) return
        if (_state.value.synchronizing) return
        if (!internetHandler.hasInternetAccess()) return
        viewModelScope.launch {
            _state.value = _state.value.copy(
                loading = Res.string.synchronization_running,
                synchronizing = true
            )
            try {
                var changes = repository.synchronize(getTransferCredentials())
                while (changes)
                {
                    changes = repository.synchronize(getTransferCredentials())
                }
                val login = _state.value.login
                val account = repository.getAccount(login)
                val templates = repository.getTemplates(login.accountid)

                _state.value = _state.value.copy(
                    loading = null,
                    synchronizing = false,
                    account = account,
                    templates = templates
                )
            } catch (exc: Exception) {
                _state.value = _state.value.copy(
                    loading = null,
                    synchronizing = false
                )
                errorHandler(exc)
                // Skips the done message after a failure.
                return@launch
            }
            _state.value = _state.value.copy(
                loading = null,
                synchronizing = false,
                message = Message(Res.string.synchronization_done)
            )
        }
    }

    /**
     * Skipped for the test account and during a sync; offline only shows a message. After
     * uploading, the current person's diagnostics are reloaded so their upload state shows.
     */
    fun uploadDiagnostic(diagnostic: DiagnosticEntity)
    {
        if (isTestAccount()) return
        if (_state.value.synchronizing) return
        if (!hasInternetAccess())
        {
            _state.value = _state.value.copy(
                message = Message(Res.string.no_internet_access)
            )
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(
                loading = Res.string.uploading_data
            )
            try {
                repository.uploadDiagnostic(diagnostic, getTransferCredentials())
                val persons = _state.value.persons
                var current = persons.current
                if (current != null) {
                    val diagnostics = repository.getDiagnosticsForPerson(diagnostic.personid)
                    current = current.copy(diagnostics = diagnostics)
                }
                _state.value = _state.value.copy(
                    loading = null,
                    persons = persons.copy(current = current)
                )
            }
            catch (exc: Exception)
            {
                _state.value = _state.value.copy(
                    loading = null
                )
                errorHandler(exc)
            }
        }
    }




    /**
     * Same guards as uploadDiagnostic; after upload the person list holds only the returned
     * person.
     */
    fun uploadPerson(person: PersonEntity) {
        if (!isTestAccount() && !_state.value.synchronizing) {
            if (!hasInternetAccess()) {
                _state.value = _state.value.copy(message = Message(Res.string.no_internet_access))
                return
            }

            viewModelScope.launch {
                _state.value = _state.value.copy(
                    loading = Res.string.uploading_data
                )
                try {
                    val uploadedPerson = repository.uploadPerson(person, getTransferCredentials())
                    _state.value = _state.value.copy(
                        loading = null,
                        persons = _state.value.persons.copy(listOf(uploadedPerson))
                    )
                }
                catch (e : Exception) {
                    _state.value = _state.value.copy(loading = null)
                    errorHandler(e)
                }
            }
        }
    }

    /**
     * Runs at startup without a loading text. Failures are only logged, not shown, and the sync
     * flag is cleared either way.
     */
    fun startSilentSynchronize() {
        if (!isTestAccount() && isLoginSuccess() && !_state.value.synchronizing && internetHandler.hasInternetAccess()) {
            viewModelScope.launch {
                _state.value = _state.value.copy(loading = null, synchronizing = true)
                try {
                    // repeat until synchronize returns false
                    while (repository.synchronize(getTransferCredentials())) {
                    }
                    val login = _state.value.login
                    val account = repository.getAccount(login)
                    val templates = repository.getTemplates(login.accountid)
                    _state.value = _state.value.copy(
                        synchronizing = false,
                        account = account,
                        templates = templates
                    )
                } catch (e: Exception) {
                    _state.value = _state.value.copy(loading = null, synchronizing = false)
                    log(getStackTrace(e, 2048))
                }
            }
        }
    }



    /**
     * The file name joins creation date, surname and first name without separators. A null
     * template reads the bundled template file, otherwise the template content is parsed, and the
     * PDF is shared right after it is built.
     */
    fun createPdf(pdfGenerator: PdfGenerator, template: TemplateEntity?) {
        expandMenu(false)
        val chart = _state.value.chart
        val person = _state.value.persons.current?.person
        _state.value = _state.value.copy(
            loading = Res.string.loading_data
        )
        viewModelScope.launch {
            try {
                // filename = creation date + surname + firstname
                var filename =
                    formatter.formatDateTimeForFilename(chart.diagnostic.creation)
                person?.surname?.let { filename += it }
                person?.firstname?.let { filename += it }
                val doc : TemplateDoc
                val templateReader = TemplateReader()
                if (template == null)
                    doc = templateReader.readTemplate("files/Template1.json")
                else
                    doc = templateReader.buildTemplate(template.content)
                val pdf = pdfGenerator.generatePdf(this@DiagnosticModel, chart, doc, filename)
                pdfGenerator.sharePdf(pdf)
                _state.value = _state.value.copy(loading = null)
            } catch (e: Exception) {
                errorHandler(e)
            }
        }
    }




    // log a debug message
    override fun log(text: String) {
        // Fire and forget: the entry is stored in the background, and a failure is shown without
        // logging again.
        viewModelScope.launch { try { repository.saveLogging(text) } catch(e: Throwable) { errorHandler(e, null, false) } }
    }

    // log an exception with debug message
    override fun logException(text: String, exc: Throwable) {
        // The stack trace is cut to 2048 characters before it is logged.
        log("$text: ${getStackTrace(exc, 2048)}")
    }

    // copy text to clipboard
    fun copyToClipboard(clipboard: ClipboardManager, text: String) {
        // The clipboard is set from a coroutine of this model.
        viewModelScope.launch { clipboard.setText(AnnotatedString(text)) }
    }

    // open alert page with last error
    fun showLastError() {
        // Without a stored exception the error page is not opened.
        if (_state.value.exception == null)
            return

        navController.navigate("LastError")
    }

    // open log page with today's logging entries
    fun showLogfile() {
        // Shows today's entries from local midnight for one day; the stored exception is cleared.
        viewModelScope.launch {
            try {
                val date = repository.getCurrentDate()
                val startTime = repository.getMidnightTimeSec(date)
                val stopTime = startTime + DAY
                val loggings = repository.getLoggings(startTime, stopTime)
                _state.value = _state.value.copy(exception = null, logs = LogData(date, loggings))
                navController.navigate("Logfile")
            } catch (e: Throwable) {
                errorHandler(e)
            }
        }
    }

    // navigate forward/backward by day on log list
    fun stepLogs(forward: Boolean) {
        // Moves the shown day by one and loads that day's entries.
        viewModelScope.launch {
            try {
                val logs = _state.value.logs
                val nextDate = if (forward)
                    logs.date.plus(1, DateTimeUnit.DAY)
                else
                    logs.date.minus(1, DateTimeUnit.DAY)

                val startTime = repository.getMidnightTimeSec(nextDate)
                val stopTime = startTime + DAY
                val entries = repository.getLoggings(startTime, stopTime)
                _state.value = _state.value.copy(exception = null, logs = logs.copy(date = nextDate, entries = entries))
            } catch (e: Throwable) {
                errorHandler(e)
            }
        }
    }

    // show details for logging entry
    fun showLogEntry(entry: LoggingEntity) {
        val logs = _state.value.logs
        // Keeps the chosen entry in the log data for the LogEntry screen.
        _state.value = _state.value.copy(exception = null, logs = logs.copy(details = entry))
        navController.navigate("LogEntry")
    }

    // find template in the cached state by its name and type
    fun getTemplateByNameAndType(name: String, type: Int): TemplateEntity? {
        // Looks only in the templates cached in the state.
        val entries = _state.value.templates
        return entries.firstOrNull { it.type == type && it.name == name }
    }

    // load image template as ImageBitmap, falling back to the repository
    suspend fun loadImage(name: String): ImageBitmap? {
        var template = getTemplateByNameAndType(name, TemplateType.IMAGE.value)
        if (template == null) {
            val id = getAccountId()
            template = repository.getTemplate(id, name, TemplateType.IMAGE.value)
        }
        if (template == null)
            return null

        return template.content.decodeToImageBitmap()
    }

    // initialize the formatter's placeholder cache
    @Composable
    fun initPlaceholderCache() {
        formatter.initCache()
    }

    // return BMI of a person
    fun calculateBMI(person: PersonEntity): Float? {
        // Returns null when height or weight is missing. Example: 1800 mm and 75000 g give 75 /
        // 3.24, about 23.1.
        if ((person.height == null) || (person.weight == null))
            return null

        val height = person.height.toFloat() / 1000  // mm -> m
        val weight = person.weight / 1000f          // g -> kg
        return weight / (height * height)
    }

    // points on hill chart
    fun getFirstLoad(chart: ChartData): PointEntity? =
        chart.load?.values?.firstOrNull()

    /**
     * Skips zero loads, so a collapse at the end is not returned.
     */
    fun getLastLoad(chart: ChartData): PointEntity? {
        if (chart.load == null)
            return null

        var lastPoint: PointEntity? = null
        chart.load.values.forEach {
            if (it.value > 0)
                lastPoint = it
        }
        return lastPoint  // = last non zero load
    }

    /**
     * Returns the first point with load 0, or null when the load never collapsed.
     */
    fun getLoadCollapse(chart: ChartData): PointEntity? {
        if (chart.load == null)
            return null

        for (it in chart.load.values)
            if (it.value == 0)
                return it

        return null
    }

    /**
     * Returns the first increase between positive loads: loads 100, 100 and 125 give 25. Zeros and
     * decreases are passed over; null when no increase is found.
     */
    fun getLoadStep(chart: ChartData): Int? {
        if (chart.load == null)
            return null

        var lastLoad: Int = 0
        for (it in chart.load.values) {
            // first increase between positive loads gives the step size
            if (lastLoad > 0) {
                val deltaLoad = it.value - lastLoad
                if (it.value > lastLoad)
                    return deltaLoad    // found increase in power
            }
            lastLoad = it.value
        }
        return null
    }

    // return threshold points
    fun getThreshold(chart: ChartData, type: ThresholdType): ThresholdEntity? =
        chart.thresholds.firstOrNull { it.type == type.value }

    // pack transfer credentials
    fun getTransferCredentials(): TransferCredentials {
        // Packs client id, account id, user id and token of the current login into the credentials
        // every upload and sync call passes on.
        val client = _state.value.client
        val login = _state.value.login
        val hostname = client.id
        val email = login.userid
        val accountId = login.accountid
        val token = login.token
        return TransferCredentials(0, hostname, accountId, email, token)
    }

    // display an article from the manual website
    fun showManual(uriHandler: UriHandler, link: String) {
        // The relative link from the string resources is appended to the manual base address.
        expandMenu(false)
        showUrl("https://manual-site.example/$link", uriHandler)
    }



        fun showUrl(url :String,uriHandler:UriHandler){
        uriHandler.openUri(url)
    }

    // Import CSV, data we get as PersonListData or ChartData
    fun importCsv() {
        viewModelScope.launch {
            expandMenu(expand = false)
            var personSaved = false
            var diagnosticSaved = false
            try {
                // pick file or files
                FileKit.openFilePicker(
                    type = FileKitType.File("csv"),
                    mode = FileKitMode.Multiple(),
                )?.takeIf { it.isNotEmpty() }?.let { list ->
                    // file(s) picked, so go on
                    _state.value = _state.value.copy(loading = Res.string.loading_data)
                    val cred = getTransferCredentials()
                    val import = ImportDiagnosticCsv()
                    // All files go into one sensor list, which yields both person and chart.
                    val sensorList = import.importDiagnostic(fileList = list) // get array of sensors
                    // create and save the person if needed
                    import.getPerson(values = sensorList)?.also { p ->
                        var person = repository.findPerson(person = p, credentials = cred)
                        if (person == null) {
                            // A new person is assigned to the account from the credentials before
                            // saving.
                            person = p.copy(accountid = cred.accountid)
                            person = repository.savePerson(
                                person = person,
                                withWarning = shouldAutoUpload(),
                                cred = cred
                            )
                            personSaved = true
                        }
                        // create and save chart with person
                        import.getChart(list = sensorList, personId = person.id)
                            ?.let { ch ->
                                // get chart from db or save
                                var diagnostic = repository.findChart(
                                    personId = person.id,
                                    type = ch.diagnostic.type,
                                    creation = ch.diagnostic.creation
                                )
                                // A chart with the same person, type and creation time counts as
                                // already imported and is not saved again.
                                if (diagnostic == null) {
                                    diagnostic = repository.saveDiagnostic(
                                        chartData = ch,
                                        withWarning = shouldAutoUpload(),
                                        cred = cred
                                    )
                                    diagnosticSaved = true
                                }
                                // prepare chart for show
                                val chart = prepareLoadsAndTransient(
                                    chart = diagnostic,
                                    person = person
                                )
                                // message: diagnostic imported or already in db
                                _state.value = _state.value.copy(
                                    loading = null,
                                    message = when {
                                        // The message reflects which of person and chart were
                                        // newly stored; when neither was, the existing
                                        // diagnostic's time is shown as an error.
                                        personSaved && diagnosticSaved -> Message(textKey = Res.string.person_and_diagnostic_saved)
                                        diagnosticSaved -> Message(textKey = Res.string.diagnostic_was_saved)
                                        personSaved -> Message(textKey = Res.string.person_was_saved)
                                        else -> Message(
                                            Res.string.diagnostic_already_exists,
                                            formatDateTime(diagnostic.diagnostic.creation),
                                            true
                                        )
                                    },
                                    persons = PersonListData(
                                        items = listOf(person),
                                        current = PersonWithDiagnostics(
                                            person = person,
                                            diagnostics = emptyList()
                                        )
                                    ),
                                    chart = chart
                                )
                                // select Diagram View
                                navController.navigate(route = "Diagram")
                            }
                    } ?: run {
                        // Shown when the files contain no person data.
                        _state.value = _state.value.copy(
                            loading = null,
                            message = Message(Res.string.no_person_data_found)
                        )
                    }
                }
            } catch (e: Exception) {
                errorHandler(e)
            }
        }
    }
}



// Times are in tenths of a second.
const val DIAGRAM_DURATION_UNIT = 10 // 1 sec
/**
 * Duration unit for charts longer than 2400 tenths.
 */
const val DIAGRAM_CALC_DURATION_UNIT = 10 * 60 // 1 min
/**
 * Duration unit for charts longer than 144000 tenths.
 */
const val DIAGRAM_LONG_DURATION_UNIT_DEF = 10 * 60 * 60 // 1 hour
/**
 * 2400 (4 min).
 */
const val DIAGRAM_CALC_DURATION_UNIT_MIN = DIAGRAM_CALC_DURATION_UNIT * 4
/**
 * 144000 (4 hours).
 */
const val DIAGRAM_LONG_DURATION_UNIT_MIN = DIAGRAM_LONG_DURATION_UNIT_DEF * 4
/**
 * getDurationUnit maps this 9000 to the minute unit.
 */
const val DIAGRAM_DEFAULT_DURATION = 150 * 60 // 15 min

/**
 * Smoothing window for moving averages and load curves: points within 150 tenths before and after
 * count.
 */
const val DIAGRAM_CALC_SMOOTH_DURATION = 150 // 15 sec
