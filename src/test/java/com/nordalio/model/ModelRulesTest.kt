/*
 * Checks the rules behind the model's jobs: sensor values out of range, the order and validation
 * of threshold types and edits, the load schedule during a measurement, and whether an expired
 * account or login may start measuring. Each test sets up only what its rule needs, through the
 * repository or straight in the database. It then calls the model as the screens do and checks the
 * state or the stored data.
 */
package com.nordalio.model

import com.nordalio.data.DiagnosticType
import com.nordalio.data.LoadEditData
import com.nordalio.data.LoginStatus
import com.nordalio.data.SensorKind
import com.nordalio.data.SensorType
import com.nordalio.data.ThresholdType
import com.nordalio.database.AccountEntity
import com.nordalio.database.LoginEntity
import com.nordalio.database.SensorEntity
import com.nordalio.database.ThresholdEntity
import kotlinx.datetime.toKotlinLocalDate
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.account_expired_no_measuring
import nordalio.composeapp.generated.resources.err_invalid_heartrate
import nordalio.composeapp.generated.resources.err_invalid_load
import nordalio.composeapp.generated.resources.err_invalid_time
import nordalio.composeapp.generated.resources.login_expired_no_measuring
import nordalio.composeapp.generated.resources.no_internet_access
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

/** The rules the model's jobs rest on. */
class ModelRulesTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun sensorValuesOutOfRangeAreDropped() = withModel(dir) {
        val device = SensorEntity(kind = SensorKind.BLUETOOTHLE.value, type = SensorType.HeartRate.value, address = "C0:FF:EE")
        ui { addSensor(device) }
        until("sensor stored") { state.sensors.size == 1 }
        // 180 is accepted, while 301 is out of range and dropped, so the sensor keeps 180.
        ui { sensorValueChanged("C0:FF:EE", 180) }
        ui { sensorValueChanged("C0:FF:EE", 301) }
        assertEquals(180, state.sensors.single().value)
    }

    @Test
    fun thresholdTypesFollowTheirOrderAndEditsAreChecked() = withModel(dir) {
        val anna = person("Berg")
        val d = diagnostic(anna, 1_700_000_000)
        db {
            // Two stored thresholds: time 600 with load 100 and heart rate 110, and time 6000 with
            // load 150 and heart rate 170. The failed edits below must leave the first one
            // unchanged.
            repository.saveThresholds(d.id, listOf(
                ThresholdEntity(d.id, ThresholdType.RegenerativeRangeEnd.value, 600, 100, 110),
                ThresholdEntity(d.id, ThresholdType.IndividualAnaerobicThreshold.value, 6000, 150, 170)),
                false, model.getTransferCredentials())
        }
        open(anna)
        ui { openDiagnostic(d) }
        until("diagram drawn") { route == "Diagram" && state.chart.thresholds.size == 2 && state.diagramPositions.rightX > 0f }
        val pos = state.diagramPositions
        // Puts the marker at mid-chart, about 4500 dsec.
        ui { setChartPosition(pos.leftX + (pos.rightX - pos.leftX) / 2) }
        // The dropdown lists the two stored types and BasicEnduranceStep between them, in type
        // order.
        assertEquals(listOf(ThresholdType.RegenerativeRangeEnd, ThresholdType.BasicEnduranceStep,
            ThresholdType.IndividualAnaerobicThreshold), model.getThresholdTypesForDropdown())

        val regenerative = state.chart.thresholds.first()
        // a threshold with no load (-1) edits as empty, not as a collapsed load
        ui { startEditThreshold(regenerative.copy(loadvalue = -1)) }
        assertEquals("", state.thresholdEdit?.load)
        // Each triple is the time, heart rate and load text, with one invalid field per case: time
        // 0, an empty heart rate, and a load that is not a number.
        for ((texts, error) in listOf(
            Triple("0", "110", "100") to Res.string.err_invalid_time,
            Triple("1:00", "", "100") to Res.string.err_invalid_heartrate,
            Triple("1:00", "110", "--") to Res.string.err_invalid_load)) {
            ui {
                // The edit is restarted each round, so only that round's bad field differs from
                // the stored threshold.
                startEditThreshold(regenerative)
                setThresholdEditTime(texts.first); setThresholdEditHeartrate(texts.second); setThresholdEditLoad(texts.third)
                doneEditThreshold()
            }
            // Rejection is synchronous, so the message is set as soon as ui returns.
            assertEquals(error, state.message?.textKey)
        }
        // None of the failed edits reached the database.
        assertEquals(regenerative, db { repository.loadChart(d.id) }.thresholds.first { it.type == regenerative.type })
    }

    @Test
    fun loadSwitchesAutomaticallyOnSchedule() = withModel(dir) {
        open(person("Berg"))
        ui { createDiagnostic() }
        until("diagram") { route == "Diagram" }
        ui {
            startSetType()
            // The schedule switches the load to 120 at time 10 and to 140 at time 20.
            setTypeEditLoad(LoadEditData(DiagnosticType.ERGOMETER.value, SensorType.BikePower.value, "Auto", 100, mapOf(10 to 120, 20 to 140)))
            doneTypeEdit()
            onStartMeasure()
        }
        until("second switch") { state.chart.load?.currentValue == 140 }
        // Each switch adds a point after the starting 100 at time 0.
        assertEquals(listOf(0 to 100, 10 to 120, 20 to 140), state.chart.load!!.values.map { it.time to it.value })
        ui { onStopMeasure() }
        until("stored") { !state.measureRunning && !state.chart.isNew() }
    }

    /** The licence rule: no validity date, a past one, or a valid one with an outdated last server check. */
    @Test
    fun expiredAccountOrLoginMayNotMeasure() {
        // Validity dates are relative to today, so the three cases hold on any run date.
        val today = java.time.LocalDate.now()
        // No date and yesterday both count as an expired account. A date 60 days ahead passes that
        // check but fails on the old login check. Each case gets its own subdirectory, named after
        // its date or null, so its database starts empty.
        for ((valid, blocked) in listOf(null to Res.string.account_expired_no_measuring,
                today.minusDays(1) to Res.string.account_expired_no_measuring,
                today.plusDays(60) to Res.string.login_expired_no_measuring)) {
            // lastCheck 0: the last server check is far older than the offline period.
            withModel(File(dir, "$valid").apply { mkdirs() }, prepare = {
                accountDao.saveLogin(LoginEntity(id = "u1", accountid = "1000000001", userid = "anna@example.org",
                    checkStatus = LoginStatus.Success.value))
                accountDao.insert(AccountEntity(id = "1000000001", name = "Club", valid = valid?.toKotlinLocalDate()))
            }) {
                // Start-up reports no internet access, the state in which the licence checks below
                // run.
                assertEquals(Res.string.no_internet_access, state.message?.textKey)
                open(person("Berg"))
                ui { createDiagnostic() }
                // createDiagnostic is refused at once with the case's message.
                assertEquals(blocked, state.message?.textKey, "valid $valid")
                // The view stays on the person's details.
                assertEquals("PersonDetail", route)
            }
        }
    }
}
