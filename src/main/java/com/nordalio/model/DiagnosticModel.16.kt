package com.nordalio.model

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nordalio.Repository
import com.nordalio.data.Message
import com.nordalio.data.SensorType
import com.nordalio.data.ThresholdType
import com.nordalio.data.ZoneType
import com.nordalio.database.ThresholdEntity
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import nordalio.composeapp.generated.resources.Res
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

class DiagnosticModel : ViewModel(), Logger {

    private val _state: MutableState<DiagnosticStatus>

    private lateinit var domain: DomainModel

    val repository: Repository

    private lateinit var formatter: Formatter

    /**
     * Fills the open threshold editor from the chart cursor; does nothing when no editor is open.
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

        // Only a cursor strictly inside the recording replaces the typed time; at 0 or at the end
        // the field keeps its text.
        val t = chart.timePositionDsec
        if (t > 0 && t < chart.duration) {
            time = formatter.formatDuration(t, chart.durationUnit)
        }
        // A missing load series or zero load leaves the typed load unchanged.
        val l = chart.load?.currentValue ?: 0
        if (l > 0) {
            load = formatter.formatLoadValue(getCurrentLoadType(), l)
        }

        // Only the first heart-rate line is used; if its value is zero the loop still stops and
        // later heart-rate lines are ignored.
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
     * The editor is closed before any input is checked, so an invalid field ends the edit and
     * shows a fixable message quoting the raw text instead of keeping the dialog open.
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
            // A time of zero or below is rejected; heart rate and load below follow the same rule,
            // and an unparsable value counts as zero.
            val time: Int = formatter.parseDuration(thresholdEdit.time)
            if (time <= 0) {
                _state.value =
                    _state.value.copy(
                        message = Message(
                            Res.string.err_invalid_time,
                            thresholdEdit.time,
                            fixable = true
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
                            fixable = true
                        )
                    )
                return
            }

            val load: Int = formatter.parseSpeed(thresholdEdit.load) ?: 0
            if (load <= 0) {
                _state.value =
                    _state.value.copy(
                        message = Message(
                            Res.string.err_invalid_load,
                            thresholdEdit.load,
                            fixable = true
                        )
                    )
                return
            }

            var threshold: ThresholdEntity? = null
            for (t in thresholds) {
                if (t.type == thresholdEdit.type) {
                    threshold = t
                    break
                }
            }

            // The existing threshold of this type is removed from the list first, so adding the
            // saved copy leaves exactly one entry per type.
            val thresholdToSave =
                if (threshold != null) {
                    thresholds.remove(threshold)
                    threshold.copy(
                        time = time,
                        load = load,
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

            // The chart written back is the snapshot read above, so chart changes made while the
            // save runs are replaced by it. The state update runs whether or not the save
            // succeeded.
            viewModelScope.launch {
                try {
                    val savedThreshold =
                        repository.saveThreshold(
                            thresholdToSave,
                            shouldAutoUpload(),
                            transferCredentials
                        )

                    // The saved entity is added rather than the local copy, so values the
                    // repository returns are shown.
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
            return
        }
    }

    /**
     * Stores the cursor values directly as a threshold of the given type, without the checks of
     * the editor. A cursor outside the recording gives time 0, and load or heart rate may also be
     * 0.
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

        val l = chart.load?.currentValue ?: 0
        val load = l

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
                    load = load,
                    heartrate = heartrate
                )
            } else {
                ThresholdEntity(chart.diagnostic.id, type.value, time, load, heartrate)
            }

        // Runs before the new threshold joins the list, so it sees the new entry and the remaining
        // ones separately.
        domain.calculateExtraZones(chart, thresholdToSave, thresholds)

        viewModelScope.launch {
            try {
                // The new threshold is added before saving, because the whole list is written for
                // the diagnostic and replaces what was stored.
                addThreshold(thresholds, thresholdToSave)

                repository.saveThresholds(
                    chart.diagnostic.id,
                    thresholds,
                    shouldAutoUpload(),
                    transferCredentials
                )
            } catch (e: Exception) {
                errorHandler(e)
            }
            // Reached even when saving failed, so the chart shows the new threshold either way.
            _state.value = _state.value.copy(
                chart = prepareZones(chart.copy(thresholds = thresholds))
            )
        }
    }

    /**
     * Begin and DevelopmentEnd are labelled as minimum and maximum load; any unlisted value falls
     * back to the unknown label.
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
     * IndividualAnaerobicStep shares the shortcut of the individual anaerobic threshold.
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

    /**
     * Must be called from composition, since stringResource reads the current locale there.
     */
    @Composable
    fun getThresholdTypeText(type: Int): String {
        return stringResource(getThresholdTypeStringResource(type))
    }

    @Composable
    fun getThresholdTypeShortcutText(type: Int): String {
        return stringResource(getThresholdTypeShortcutStringResource(type))
    }
}
