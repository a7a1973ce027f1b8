/*
 * Turns sensor readings, person data, timestamps and durations into display text, and parses
 * edited text back into the integers the app stores. Most kinds of value have a composable getter
 * that reads a string resource during composition, a getCached twin that reads the cache map
 * filled by initCache, a format function for the bare number and a parse function. The sensor
 * dispatchers compare an Int type with SensorType values to pick the path for each sensor. Unit
 * resources and most format and parse functions are open, so a subclass can change units and
 * scaling; initCache caches whatever resources those properties return.
 */
package com.nordalio.model

import androidx.compose.runtime.Composable
import com.nordalio.data.DiagnosticType
import com.nordalio.data.GenderType
import com.nordalio.data.LoadData
import com.nordalio.data.SensorType
import com.nordalio.database.PersonEntity
import com.nordalio.getPlatform
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.bike_power
import nordalio.composeapp.generated.resources.centimeter_shortcut
import nordalio.composeapp.generated.resources.person_height_cm
import nordalio.composeapp.generated.resources.person_weight_kg
import nordalio.composeapp.generated.resources.ergometer
import nordalio.composeapp.generated.resources.gender_female
import nordalio.composeapp.generated.resources.gender_male
import nordalio.composeapp.generated.resources.heart_rate
import nordalio.composeapp.generated.resources.heart_rate_short
import nordalio.composeapp.generated.resources.kilogramm_shortcut
import nordalio.composeapp.generated.resources.load_collapse_shortcut
import nordalio.composeapp.generated.resources.muscle_oxygen
import nordalio.composeapp.generated.resources.muscle_oxygen_short
import nordalio.composeapp.generated.resources.speed
import nordalio.composeapp.generated.resources.treadmill
import nordalio.composeapp.generated.resources.unit_beats_per_minute
import nordalio.composeapp.generated.resources.unit_hour
import nordalio.composeapp.generated.resources.unit_km_h
import nordalio.composeapp.generated.resources.unit_long_beats_per_minute
import nordalio.composeapp.generated.resources.unit_long_km_h
import nordalio.composeapp.generated.resources.unit_long_smo2_percent
import nordalio.composeapp.generated.resources.unit_long_watt
import nordalio.composeapp.generated.resources.unit_minute
import nordalio.composeapp.generated.resources.unit_minute_km
import nordalio.composeapp.generated.resources.unit_percent
import nordalio.composeapp.generated.resources.unit_second
import nordalio.composeapp.generated.resources.unit_unknown
import nordalio.composeapp.generated.resources.unit_watt

/**
 * The getCached* functions read only from cache, which initCache fills from composition. Before
 * that runs, or for a resource it does not list, they return "" instead of a localized text.
 */
open class Formatter {
    /**
     * Keyed by resource. SetCache overwrites an entry, so calling initCache again refreshes every
     * listed text. getCachedString turns a key that was never stored into "".
     */
    val cache = mutableMapOf<StringResource, String>()
    @Composable
    open fun initCache() {
        // Unit keys come from the open properties, so a subclass that overrides speedUnitResource
        // has its own resource cached. Resources not listed here, such as unit_unknown or the long
        // unit names, are never cached. A subclass that overrides this must call it or cache the
        // same keys itself.
        SetCache(personHeightUnitResource)
        SetCache(personWeightUnitResource)
        SetCache(Res.string.gender_male)
        SetCache(Res.string.gender_female)
        SetCache(speedUnitResource)
        SetCache(paceUnitResource)
        SetCache(powerUnitResource)
        SetCache(heartRateUnitResource)
        SetCache(muscleOxygenUnitResource)
        SetCache(Res.string.speed)
        SetCache(Res.string.bike_power)
        SetCache(Res.string.heart_rate)
        SetCache(Res.string.muscle_oxygen)
        SetCache(Res.string.heart_rate_short)
        SetCache(Res.string.muscle_oxygen_short)
        SetCache(Res.string.ergometer)
        SetCache(Res.string.treadmill)
    }
    @Composable
    fun SetCache(res: StringResource) {
        // stringResource runs only inside a composable, so filling the cache needs composition;
        // the getCached readers do not.
        cache[res] = stringResource(res)
    }
    fun getCachedString(res: StringResource) = cache[res] ?: ""
    /**
     * A '?' in the cached unit text marks where the value goes, and every '?' is replaced: unit
     * text "?x" with text "5" gives "5x". Otherwise value, delim and unit are joined, so "5", " "
     * and "y" give "5 y". An uncached resource reads as "", so the result is the text followed by
     * the delimiter alone.
     */
    fun addCachedString(text: String, res: StringResource, delim: String = " ") : String {
        val unit = getCachedString(res)
        return if (unit.indexOf('?') >= 0) {
            unit.replace("?", text)
        } else {
            "$text$delim$unit"
        }
    }

    // Date
    fun formatDate(date: LocalDate?) : String {
        if (date == null) return ""
        return LocaleHelper.formatDate(date)
    }
    fun formatDate(tsSec: Long) : String {
        // Zero means no timestamp and yields "" here and in each seconds or milliseconds formatter
        // below, so an instant exactly at the epoch also prints empty.
        if (tsSec == 0L) return ""
        // The conversion uses the system default time zone at call time, so one timestamp can show
        // different dates in different zones.
        return LocaleHelper.formatDate(getLocalDateTime(tsSec).date)
    }
    fun parseDate(text: String) : LocalDate {
        return LocaleHelper.parseDate(text)
    }

    /**
     * Same as formatDate(Long), but the input is in milliseconds.
     */
    fun formatDateFromMs(tsMs: Long) : String {
        if (tsMs == 0L) return ""
        return LocaleHelper.formatDate(getLocalDateTimeFromMs(tsMs).date)
    }
    // Date/Time
    fun formatDateTime(tsSec: Long) : String {
        if (tsSec == 0L) return ""
        return LocaleHelper.formatDateTime(getLocalDateTime(tsSec))
    }

    fun formatDateTimeForFilename(tsSec: Long) : String {
        if (tsSec == 0L) return ""
        return LocaleHelper.formatDateTimeForFilename(getLocalDateTime(tsSec))
    }
    fun formatTime(tsSec: Long) : String {
        if (tsSec == 0L) return ""
        return LocaleHelper.formatTime(getLocalDateTime(tsSec))
    }

    fun formatDateTimeFromMs(tsMs: Long) : String {
        if (tsMs == 0L) return ""
        return LocaleHelper.formatDateTime(getLocalDateTimeFromMs(tsMs))
    }
    // hours:minutes:seconds
    // time = seconds * 10
    // durationUnit 36000 forces hours, 600 forces minutes
    fun formatDuration(time: Int, durationUnit: Int) : String {
        // Negative input means no value and shows as "".
        if (time < 0) return ""
        // Units are tenths of a second: 36000 per hour, 600 per minute and 10 per second. Leftover
        // tenths are dropped, so 754 gives h=0, m=1, s=15.
        val h = time / (60 * 60 * 10)
        val m = (time % (60 * 60 * 10)) / (60 * 10)
        val s = (time % (60 * 10)) / 10
        // Larger fields appear only when nonzero or forced. 754 prints "1:15". 95 prints "9",
        // becomes "0:09" with the minute unit and becomes "0:00:09" with the hour unit.
        if (h > 0 || durationUnit == DIAGRAM_LONG_DURATION_UNIT_DEF)
            return "$h:${get2Digits(m)}:${get2Digits(s)}"
        if (m > 0 || durationUnit == DIAGRAM_CALC_DURATION_UNIT)
            return "$m:${get2Digits(s)}"
        return "$s"
    }
    // minutes:seconds
    fun formatSeconds(timeSec: Int, forceSeconds: Boolean) : String {
        // Negative seconds show as "". Whole minutes drop the seconds unless forced: 120 gives
        // "2", forced gives "2:00", and 90 gives "1:30" either way.
        if (timeSec < 0) return ""
        val m = timeSec / 60
        val s = (timeSec % 60)
        if (forceSeconds || s > 0)
            return "$m:${get2Digits(s)}"
        return "$m"
    }
    @Composable
    fun getDurationUnitText(unit: Int) : String {
        // Any unit other than the two diagram constants gets the seconds label.
        val r = when (unit) {
            DIAGRAM_CALC_DURATION_UNIT -> Res.string.unit_minute
            DIAGRAM_LONG_DURATION_UNIT_DEF -> Res.string.unit_hour
            else -> Res.string.unit_second
        }
        return stringResource(r)
    }
    protected fun get2Digits(num: Int) : String {
        // Pads single digits only. Callers pass minutes and seconds in 0..59, so the result is
        // "05" or "42".
        return if (num > 9) "$num" else "0$num"
    }
    fun parseDuration(text: String) : Int {
        return try {
            // Colon, dot and dash all separate fields, so "1:30", "1.30" and "1-30" are the same.
            // One field is read as minutes, two as minutes and seconds, three as hours, minutes
            // and seconds. The result is in tenths, so "1:30" gives 600 + 300 = 900. Unreadable
            // fields count as 0, and four or more fields give 0.
            val seq = text.split(":", ".", "-")
            when (seq.count()) {
                1 -> parseInt(seq[0]) *10 * 60
                2 -> parseInt(seq[0]) *10 * 60 + parseInt(seq[1]) * 10
                3 -> parseInt(seq[0]) *10 * 60 * 60 + parseInt(seq[1]) * 10 * 60 + parseInt(seq[2]) * 10
                else -> 0
            }
        } catch (e: Exception){
            0
        }
    }
    fun parseSeconds(text: String) : Int {
        return try {
            // Same field layout as parseDuration, but the result is in whole seconds: "1:30" gives
            // 90 and "2" gives 120. This reads formatSeconds output back.
            val seq = text.split(":", ".", "-")
            when (seq.count()) {
                1 -> parseInt(seq[0]) * 60
                2 -> parseInt(seq[0]) * 60 + parseInt(seq[1])
                3 -> parseInt(seq[0]) * 60 * 60 + parseInt(seq[1]) * 60 + parseInt(seq[2])
                else -> 0
            }
        } catch (e: Exception){
            0
        }
    }
    /**
     * Any text that toInt rejects, including "" and "12.5", becomes 0, so callers cannot tell a
     * bad entry from a real zero.
     */
    fun parseInt(text: String) : Int {
        return try {
            text.toInt()
        } catch (e: Exception){
            0
        }
    }
    fun parseLoadEditValue(type: Int, text: String) : Int {
        // Returns the encoding that formatLoadValue uses: -1 for no entry, 0 for the collapse
        // marker, otherwise the parsed value. Power text that is not an integer becomes 0 through
        // parseInt. Speed goes through the open parseSpeed, whose base form throws on non-integer
        // text; a null from an override maps to 0. Any other sensor type gives -1 whatever the
        // text.
        if (text.isEmpty()) return -1
        if (text == "--") return 0

        return when (type) {
            SensorType.BikePower.value -> parseInt(text)
            SensorType.TreadmillSpeedControl.value -> parseSpeed(text) ?: 0
            else -> -1
        }
    }
    fun getLocalDateTime(tsSec: Long) : LocalDateTime {
        return Instant.fromEpochSeconds(tsSec).toLocalDateTime(TimeZone.currentSystemDefault())
    }
    fun getLocalDateTimeFromMs(tsMs: Long) : LocalDateTime {
        return Instant.fromEpochMilliseconds(tsMs).toLocalDateTime(TimeZone.currentSystemDefault())
    }
    // Float
    fun parseFloat(text: String) : Float {
        return try {
            // Accepts a comma as the decimal separator, so "65,5" becomes 65.5. Text that still
            // fails to parse gives 0f rather than an error.
            text.replace(',', '.').toFloat()
        } catch (e: Exception){
            0f
        }
    }

    // Person
    @Composable
    open fun getPersonHeightText(height: Int?) : String {
        // A null height is not special-cased, so it yields a space followed by the unit, while
        // getPersonWeightText returns "" for null.
        return formatPersonHeight(height)+" "+stringResource(personHeightUnitResource)
    }
    @Composable
    open fun getPersonHeightUnit() : String {
        return stringResource(personHeightUnitResource)
    }
    fun formatPersonName(person: PersonEntity?) : String {
        return if (person==null) "" else "${person.firstname} ${person.surname}"
    }

    open val personHeightUnitResource: StringResource get() = Res.string.centimeter_shortcut
    /**
     * Exposed for input-field titles; initCache does not cache it.
     */
    open val personHeightFieldTitleResource: StringResource get() = Res.string.person_height_cm
    /**
     * Goes through addCachedString, so the unit text may place the number with '?'. A null height
     * passes "" as the number.
     */
    open fun getCachedPersonHeightText(height: Int?) : String {
        return addCachedString(formatPersonHeight(height), personHeightUnitResource)
    }
    open fun getCachedPersonHeightUnit() : String {
        return getCachedString(personHeightUnitResource)
    }
    open fun formatPersonHeight(height: Int?) : String {
        return if (height!=null) "$height" else ""
    }
    open fun parsePersonHeight(text: String) : Int? {
        // Empty text means no value. Any other non-integer text makes toInt throw
        // NumberFormatException, so callers must check the input or catch. parsePersonWeight
        // behaves the same.
        if (text.isEmpty()) return null
        return text.toInt()
    }
    @Composable
    fun getPersonWeightText(weight: Int?) : String {
        return if (weight==null) "" else formatPersonWeight(weight)+" "+getPersonWeightUnit()
    }
    @Composable
    fun getPersonWeightUnit() : String {
        return stringResource(personWeightUnitResource)
    }
    open fun getCachedPersonWeightText(weight: Int?) : String {
        return addCachedString(formatPersonWeight(weight), personWeightUnitResource)
    }
    open fun getCachedPersonWeightUnit() : String {
        return getCachedString(personWeightUnitResource)
    }
    open val personWeightUnitResource: StringResource get() = Res.string.kilogramm_shortcut
    open val personWeightFieldTitleResource: StringResource get() = Res.string.person_weight_kg
    open fun formatPersonWeight(weight: Int?) : String {
        return if (weight!=null) "$weight" else ""
    }
    open fun parsePersonWeight(text: String) : Int? {
        if (text.isEmpty()) return null
        return text.toInt()
    }

    // Sensor
    @Composable
    fun getSensorValueText(type: Int, value: Int, forceFraction: Boolean) : String {
        // The type is matched against SensorType values, and an unknown type yields "". Heart rate
        // takes no fraction flag.
        return when (type) {
            SensorType.HeartRate.value -> getHeartRateText(value)
            SensorType.MuscleOxygen.value -> getMuscleOxygenText(value, forceFraction)
            SensorType.BikePower.value -> getPowerText(value, forceFraction)
            SensorType.TreadmillSpeedControl.value -> getSpeedText(value, forceFraction)
            else -> ""
        }
    }

    @Composable
    fun getSensorValueUnit(type: Int) : String {
        return when (type) {
            SensorType.HeartRate.value -> getHeartRateUnit()
            SensorType.MuscleOxygen.value -> getMuscleOxygenUnit()
            SensorType.BikePower.value -> getPowerUnit()
            SensorType.TreadmillSpeedControl.value -> getSpeedUnit()
            else -> ""
        }
    }

    @Composable
    fun getSensorValueLongUnit(type: Int) : String {
        return stringResource(getSensorValueLongUnitResource(type))
    }
    @Composable
    fun getSensorValueLongUnitResource(type: Int)  : StringResource{
        // Unknown types map to unit_unknown.
        return when (type) {
            SensorType.HeartRate.value -> Res.string.unit_long_beats_per_minute
            SensorType.MuscleOxygen.value -> Res.string.unit_long_smo2_percent
            SensorType.BikePower.value -> Res.string.unit_long_watt
            SensorType.TreadmillSpeedControl.value -> Res.string.unit_long_km_h
            else -> Res.string.unit_unknown
        }
    }

    /**
     * Muscle oxygen gets no forceFraction here, so its cached text always uses
     * formatMuscleOxygen's default of false. Unknown types give "".
     */
    open fun getCachedSensorValueText(type: Int, value: Int, forceFraction: Boolean) : String {
        return when (type) {
            SensorType.HeartRate.value -> getCachedHeartRateText(value)
            SensorType.MuscleOxygen.value -> getCachedMuscleOxygenText(value)
            SensorType.BikePower.value -> getCachedPowerText(value, forceFraction)
            SensorType.TreadmillSpeedControl.value -> getCachedSpeedText(value, forceFraction)
            else -> ""
        }
    }

    /**
     * Differs from getCachedSensorValueText only for treadmill speed, which appends the pace text
     * in parentheses after the speed text.
     */
    open fun getCachedSensorValueTextWithExtra(type: Int, value: Int, forceFraction: Boolean) : String {
        return when (type) {
            SensorType.HeartRate.value -> getCachedHeartRateText(value)
            SensorType.MuscleOxygen.value -> getCachedMuscleOxygenText(value)
            SensorType.BikePower.value -> getCachedPowerText(value, forceFraction)
            SensorType.TreadmillSpeedControl.value -> getCachedSpeedTextWithExtra(value, forceFraction)
            else -> ""
        }
    }

    open fun getCachedSensorValueUnit(type: Int) : String {
        return when (type) {
            SensorType.HeartRate.value -> getCachedHeartRateUnit()
            SensorType.MuscleOxygen.value -> getCachedMuscleOxygenUnit()
            SensorType.BikePower.value -> getCachedPowerUnit()
            SensorType.TreadmillSpeedControl.value -> getCachedSpeedUnit()
            else -> ""
        }
    }
    /**
     * Reads the open unit properties, so the result follows a subclass's units. Unknown types map
     * to unit_unknown.
     */
    open fun getSensorValueUnitResource(type: Int) : StringResource {
        return when (type) {
            SensorType.HeartRate.value -> heartRateUnitResource
            SensorType.MuscleOxygen.value -> muscleOxygenUnitResource
            SensorType.BikePower.value -> powerUnitResource
            SensorType.TreadmillSpeedControl.value -> speedUnitResource
            else -> Res.string.unit_unknown
        }
    }
    /**
     * Returns bare numbers with no unit. Per-type scaling lives in the open format functions;
     * muscle oxygen, for example, divides stored tenths by ten.
     */
    open fun formatSensorValue(type: Int, value: Int, forceFraction: Boolean = false) : String {
        return when (type) {
            SensorType.HeartRate.value -> formatHeartRate(value)
            SensorType.MuscleOxygen.value -> formatMuscleOxygen(value, forceFraction)
            SensorType.BikePower.value -> formatPower(value, forceFraction)
            SensorType.TreadmillSpeedControl.value -> formatSpeed(value, forceFraction)
            else -> ""
        }
    }

    /**
     * Known types return null for empty text. Unknown types fall back to toInt, which throws on
     * empty or non-integer text.
     */
    open fun parseSensorValue(type: Int, text: String) : Int? {
        return when (type) {
            SensorType.HeartRate.value -> parseHeartRate(text)
            SensorType.MuscleOxygen.value -> parseMuscleOxygen(text)
            SensorType.BikePower.value -> parsePower(text)
            SensorType.TreadmillSpeedControl.value -> parseSpeed(text)
            else -> text.toInt()
        }
    }

    // Load
    @Composable
    fun getLoadValueText(load: LoadData, value: Int, forceFraction: Boolean = false) : String {
        // Follows the same -1/0 convention as formatLoadValue, but zero shows the localized
        // load_collapse_shortcut text instead of "--". The sensor type comes from the load's
        // curve.
        if (value < 0) return ""
        if (value == 0) return stringResource(Res.string.load_collapse_shortcut)
        return getSensorValueText(load.curve.type, value, forceFraction)
    }

    fun formatLoadValue(load: LoadData, value: Int, forceFraction: Boolean = false) : String {
        return formatLoadValue(load.curve.type, value, forceFraction)
    }
    fun formatLoadValue(loadType: Int, value: Int, forceFraction: Boolean = false) : String {
        // No entry (-1) shows empty and zero shows "--", as parseLoadEditValue reads them back.
        if (value < 0) return ""
        if (value == 0) return "--"
        return formatSensorValue(loadType, value, forceFraction)
    }

    @Composable
    fun getSensorTypeName(type: Int) : String {
        return stringResource(getSensorTypeNameResource(type))
    }
    open fun getCachedSensorTypeName(type: Int) : String {
        // All four sensor names are cached by initCache. An unknown type maps to unit_unknown,
        // which is never cached, so this returns "".
        return getCachedString(getSensorTypeNameResource(type))
    }
    open fun getSensorTypeNameResource(type: Int) = when (type) {
        SensorType.HeartRate.value -> Res.string.heart_rate
        SensorType.MuscleOxygen.value -> Res.string.muscle_oxygen
        SensorType.BikePower.value -> Res.string.bike_power
        SensorType.TreadmillSpeedControl.value -> Res.string.speed
        else -> Res.string.unit_unknown
    }
    open fun getCachedSensorTypeShortName(type: Int) : String {
        return getCachedString(getSensorTypeShortNameResource(type))
    }
    /**
     * Power and speed have no short name and use their full names, which initCache also caches.
     */
    open fun getSensorTypeShortNameResource(type: Int) = when (type) {
        SensorType.HeartRate.value -> Res.string.heart_rate_short
        SensorType.MuscleOxygen.value -> Res.string.muscle_oxygen_short
        SensorType.BikePower.value -> Res.string.bike_power
        SensorType.TreadmillSpeedControl.value -> Res.string.speed
        else -> Res.string.unit_unknown
    }

    // Speed
    @Composable
    fun getSpeedText(value: Int, forceFraction: Boolean) : String {
        // The base formatSpeed prints the raw integer. A subclass that overrides formatSpeed and
        // speedUnitResource changes both the composed and the cached text.
        return formatSpeed(value, forceFraction)+" "+getSpeedUnit()
    }
    @Composable
    fun getSpeedUnit() : String {
        return stringResource(speedUnitResource)
    }
    open fun getCachedSpeedText(value: Int, forceFraction: Boolean) : String {
        return addCachedString(formatSpeed(value, forceFraction), speedUnitResource)
    }

    open fun getCachedSpeedTextWithExtra(value: Int, forceFraction: Boolean) : String {
        // Pace is derived from the same stored speed value, so both parts describe one reading.
        var text = addCachedString(formatSpeed(value, forceFraction), speedUnitResource)
        text += " (" + addCachedString(formatPace(value, forceFraction), paceUnitResource) + ")"
        return text
    }

    open fun getCachedSpeedUnit() : String {
        return getCachedString(speedUnitResource)
    }
    open val speedUnitResource: StringResource get() = Res.string.unit_km_h

    open fun formatSpeed(value: Int, forceFraction: Boolean) : String {
        // The base form prints the stored integer unchanged and ignores forceFraction.
        return value.toString()
    }
    open fun parseSpeed(text: String) : Int? {
        if (text.isEmpty()) return null
        return text.toInt()
    }

    @Composable
    fun getPaceText(value: Int, forceFraction: Boolean) : String {
        return formatPace(value, forceFraction)+" "+getPaceUnit()
    }
    @Composable
    fun getPaceUnit() : String {
        return stringResource(paceUnitResource)
    }
    open fun getCachedPaceText(value: Int, forceFraction: Boolean) : String {
        return addCachedString(formatPace(value, forceFraction), paceUnitResource)
    }
    open fun getCachedPaceUnit() : String {
        return getCachedString(paceUnitResource)
    }
    open val paceUnitResource: StringResource get() = Res.string.unit_minute_km

    open fun formatPace(value: Int, forceFraction: Boolean) : String {
        // The base pace is the reciprocal of the stored value as a Float, printed with toString:
        // value 4 gives "0.25". forceFraction is ignored.
        val pace = 1f / value
        return pace.toString()
    }

    open fun parsePace(text: String) : Int? {
        // Reads the text as an integer with no reciprocal applied; non-integer text throws.
        if (text.isEmpty()) return null
        return text.toInt()
    }
    // PowerSensor
    @Composable
    fun getPowerText(value: Int, forceFraction: Boolean) : String {
        return formatPower(value, forceFraction)+" "+getPowerUnit()
    }
    @Composable
    fun getPowerUnit() : String {
        return stringResource(powerUnitResource)
    }
    open fun getCachedPowerText(value: Int, forceFraction: Boolean) : String {
        return addCachedString(formatPower(value, forceFraction), powerUnitResource)
    }
    open fun getCachedPowerUnit() : String {
        return getCachedString(powerUnitResource)
    }
    open val powerUnitResource: StringResource get() = Res.string.unit_watt
    open fun formatPower(value: Int, forceFraction: Boolean) : String {
        // The base form prints watts as stored and ignores forceFraction.
        return value.toString()
    }
    open fun parsePower(text: String) : Int? {
        // Empty text gives null and non-integer text throws. The power branch of
        // parseLoadEditValue uses parseInt instead, which gives 0.
        if (text.isEmpty()) return null
        return text.toInt()
    }
    // HeartRateSensor
    @Composable
    fun getHeartRateText(value: Int) : String {
        return formatHeartRate(value)+" "+getHeartRateUnit()
    }
    @Composable
    fun getHeartRateUnit() : String {
        return stringResource(heartRateUnitResource)
    }
    open fun getCachedHeartRateText(value: Int) : String {
        return addCachedString(formatHeartRate(value), heartRateUnitResource)
    }
    open fun getCachedHeartRateUnit() : String {
        return getCachedString(heartRateUnitResource)
    }
    open val heartRateUnitResource: StringResource get() = Res.string.unit_beats_per_minute
    open fun formatHeartRate(value: Int?) : String {
        // Nullable, so an absent reading formats as "".
        return if (value!=null) value.toString() else ""
    }
    open fun parseHeartRate(text: String) : Int? {
        if (text.isEmpty()) return null
        return text.toInt()
    }
    // MuscleOxygenSensor
    @Composable
    fun getMuscleOxygenText(value: Int, forceFraction: Boolean) : String {
        return formatMuscleOxygen(value, forceFraction)+" "+getMuscleOxygenUnit()
    }
    @Composable
    fun getMuscleOxygenUnit() : String {
        return stringResource(muscleOxygenUnitResource)
    }
    open fun getCachedMuscleOxygenText(value: Int) : String {
        return addCachedString(formatMuscleOxygen(value), muscleOxygenUnitResource)
    }
    open fun getCachedMuscleOxygenUnit() : String {
        return getCachedString(muscleOxygenUnitResource)
    }
    open val muscleOxygenUnitResource: StringResource get() = Res.string.unit_percent
    open fun formatMuscleOxygen(value: Int?, forceFraction: Boolean = false) : String {
        if (value == null) return ""
        // Stored values are tenths of a percent, so 655 becomes 65.5 before the platform's
        // formatAmount call. The middle argument is 1 when forceFraction is set and 0 otherwise.
        return getPlatform().formatAmount(value / 10f, if (forceFraction) 1 else 0, 1)
    }

    open fun parseMuscleOxygen(text: String) : Int? {
        if (text.isEmpty()) return null
        // Reverses the scaling: "65,5" becomes 65.5 and then 655. toInt truncates toward zero, and
        // parseFloat's fallback turns unreadable text into 0 rather than null.
        val p = parseFloat(text)
        return (p*10).toInt()
    }

    // GenderType
    @Composable
    fun getGenderText(gender: String?) : String {
        // Only the GenderType.Male and Female values map to a resource. Null or any other string
        // returns "" without reading a resource.
        val r = getGenderStringResource(gender) ?: return ""
        return stringResource(r)
    }

    fun getCachedGenderText(gender: String?) : String {
        val r = getGenderStringResource(gender) ?: return ""
        return getCachedString(r)
    }

    fun getGenderStringResource(gender: String?) = when (gender) {
        GenderType.Male.value -> Res.string.gender_male
        GenderType.Female.value -> Res.string.gender_female
        else -> { null }
    }
    // DiagnosticType
    @Composable
    fun getDiagnosticTypeText(type: Int) : String {
        // Types other than ergometer and treadmill give "".
        val r = getDiagnosticTypeStringResource(type)?: return ""
        return stringResource(r)
    }

    fun getCachedDiagnosticTypeText(type: Int) : String {
        // initCache caches both diagnostic names, so once the cache is filled this works outside
        // composition.
        val r = getDiagnosticTypeStringResource(type)?: return ""
        return getCachedString(r)
    }

    fun getDiagnosticTypeStringResource(type: Int) = when (type) {
        DiagnosticType.ERGOMETER.value -> Res.string.ergometer
        DiagnosticType.TREADMILL.value -> Res.string.treadmill
        else -> { null }
    }

    open fun suggestTreadmillSpeedLoadValuesKmh(currentValue: Int): List<String> {
        // The base class offers no suggestions; the list has entries only where a subclass
        // overrides this.
        return emptyList()
    }
}
