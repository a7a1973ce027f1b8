/*
 * Holds one immutable snapshot of state as a single data class in which every property has a
 * default, so calling the constructor with no arguments gives a complete starting value. The
 * properties mix plain flags, nullable slots, lists and nested objects from the data and database
 * packages, plus a nullable Compose StringResource. Because it is a data class, a change means
 * calling copy with only the changed properties named. Two snapshots compare equal when all their
 * properties do.
 */
package com.nordalio.model

import com.nordalio.data.AccountEditData
import com.nordalio.data.AddCurveData
import com.nordalio.data.ChartData
import com.nordalio.data.DiagramPositions
import com.nordalio.data.LoadEditData
import com.nordalio.data.LogData
import com.nordalio.data.LoginData
import com.nordalio.data.Message
import com.nordalio.data.PersonEditData
import com.nordalio.data.PersonListData
import com.nordalio.data.SensorData
import com.nordalio.data.SettingsData
import com.nordalio.data.ThresholdEditData
import com.nordalio.database.AccountEntity
import com.nordalio.database.ClientEntity
import com.nordalio.database.LoginEntity
import com.nordalio.database.SensorEntity
import com.nordalio.database.TemplateEntity
import com.nordalio.database.ThresholdEntity
import com.nordalio.database.UserEntity
import org.jetbrains.compose.resources.StringResource

/**
 * In the defaults, the six Boolean flags start false, the four lists start empty and the nine
 * nullable properties start null. Client is the only default built with an argument.
 */
data class DiagnosticStatus(
    val loading: StringResource? = null,
    val synchronizing: Boolean = false,

    val message: Message? = null,
    val menuExpanded: Boolean = false,
    val client: ClientEntity = ClientEntity(""),
    val login: LoginEntity = LoginEntity(),
    val settings: SettingsData = SettingsData(),
    val user: UserEntity = UserEntity(),
    val account: AccountEntity = AccountEntity(),
    val accountEdit: AccountEditData = AccountEditData(),
    val loginEdit: LoginData = LoginData(),
    val persons: PersonListData = PersonListData(),
    val personEdit: PersonEditData = PersonEditData(),

    val addCurve: AddCurveData = AddCurveData(),

    val exception: Throwable? = null,
    val logs: LogData = LogData(),

    val sensors: List<SensorData> = emptyList(),
    val simulators: List<SensorData> = emptyList(),
    val searching: Boolean = false,
    val devices: List<SensorEntity> = emptyList(),
    val editSensor: SensorEntity? = null,
    val sensorToRemove: SensorEntity? = null,
    val chart: ChartData = ChartData(),

    val measureRunning: Boolean = false,
    val askStopMeasure: Boolean = false,

    val typeEdit: LoadEditData? = null,
    val loadEdit: String? = null,

    val thresholdDropdownExpanded: Boolean = false,
    val thresholdEdit: ThresholdEditData? = null,
    val thresholdToRemove: ThresholdEntity? = null,
    val diagramPositions: DiagramPositions = DiagramPositions(),

    val templates: List<TemplateEntity> = emptyList()
)
