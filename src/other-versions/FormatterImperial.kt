/*
 * Converts between the internal metric values (millimetres for height, grams for weight,
 * millimetres per second for speed and pace) and imperial display units, and formats and parses
 * them as text for the shared Formatter contract. Each format or parse override converts with one
 * of the paired helper functions before or after calling the base-class or platform text routines.
 * To-imperial helpers return floats or round, while back-conversions truncate with toInt, so a
 * round trip can lose a unit.
 */
package com.nordalio.model

import androidx.compose.runtime.Composable
import com.nordalio.data.SensorType
import com.nordalio.platform
import org.jetbrains.compose.resources.StringResource
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.foot_shortcut
import nordalio.composeapp.generated.resources.lbs_shortcut
import nordalio.composeapp.generated.resources.person_height_ft
import nordalio.composeapp.generated.resources.person_weight_lbs
import nordalio.composeapp.generated.resources.unit_minute_mi
import nordalio.composeapp.generated.resources.unit_mi_h
import kotlin.math.roundToInt

internal class FormatterImperial: Formatter() {
    /**
     * Rounds to the nearest inch, so 1778 mm gives 70.
     */
    fun getIncFromMm(mm: Int): Int {
        return (mm / 25.4f).roundToInt()
    }

    fun getMmFromInch(inch: Int): Int {
        return (inch * 25.4f).toInt()
    }

    fun getLbsFromGramm(gramm: Int?): Float? {
        return gramm?.let { it / 453.59238f }
    }

    fun getGrammFromLbs(lbs: Float?): Int? {
        return lbs?.let { (it * 453.59238f).toInt() }
    }

    fun getMphFromMmsec(mMsec: Int): Float {
        return mMsec / 447.039f
    }

    fun getMmsecFromMph(mph: Float): Int {
        return (mph * 447.039f).toInt()
    }

    /**
     * Divides the millimetres in a mile by millimetres per second to get seconds per mile, so 2682
     * mm/s gives 600 s, which is 10 min/mi.
     */
    fun getSecMiFromMmsec(mMsec: Int): Int {
        return (1.60934f * 1000000 / mMsec).toInt()
    }

    /**
     * Uses the same expression as getSecMiFromMmsec because the mile-over-value relation is its
     * own inverse: 600 s/mi gives 2682 mm/s.
     */
    fun getMmsecFromSecMi(secMi: Int): Int {
        return (1.60934f * 1000000 / secMi).toInt()
    }

    @Composable
    override fun getPersonHeightText(height: Int?): String {
        return formatPersonHeight(height)
    }

    override fun getPersonHeightFieldTitleResource(): StringResource {
        return Res.string.person_height_ft
    }

    override fun getCachedPersonHeightText(height: Int?): String {
        return formatPersonHeight(height)
    }

    override fun getPersonHeightUnitResource(): StringResource {
        return Res.string.foot_shortcut
    }

    /**
     * Writes feet, a double quote, then leftover inches: 1778 mm gives 70 in and "5"10". Under one
     * foot, only the quote and the inches are written. Null gives an empty string.
     */
    override fun formatPersonHeight(height: Int?): String {
        if (height == null) return ""
        val inc = getIncFromMm(height)
        val foot = inc / 12
        val restInch = inc % 12
        return if (foot > 0) {
            "$foot\"$restInch"
        } else {
            "\"$restInch"
        }
    }

    override fun parsePersonHeight(text: String): Int? {
        if (text.isEmpty()) return null
        // The separator is the first double quote or, failing that, the first non-digit character.
        // Text with neither is read as inches only.
        var indexSpl = text.indexOf('"')
        if (indexSpl < 0) {
            for (index in text.indices) {
                if (!text[index].isDigit()) {
                    indexSpl = index
                    break
                }
            }
        }
        val inc: Int
        if (indexSpl >= 0) {
            val foot = text.substring(0, indexSpl).trim()
            val restInch = text.substring(indexSpl + 1).trim()
            // Feet before the separator and inches after it are combined, so "5"10" gives 70 in
            // and then about 1778 mm.
            inc = foot.parseInt() * 12 + restInch.parseInt()
            return getMmFromInch(inc)
        } else {
            inc = text.parseInt()
            return getMmFromInch(inc)
        }
    }

    override fun getPersonWeightFieldTitleResource(): StringResource = Res.string.person_weight_lbs

    override fun getPersonWeightUnitResource(): StringResource = Res.string.lbs_shortcut

    override fun formatPersonWeight(weight: Int?): String {
        // A null weight gives an empty string instead of a formatted amount.
        return getLbsFromGramm(weight)?.let { platform.formatAmount(it, 0, 2) } ?: ""
    }

    override fun parsePersonWeight(text: String): Int? {
        return if (text.isEmpty()) null else {
            val lbs = text.parseFloat()
            return getGrammFromLbs(lbs)
        }
    }

    override fun getSpeedUnitResource(): StringResource = Res.string.unit_mi_h

    override fun formatSpeed(value: Int, forceFraction: Boolean): String {
        val mph = getMphFromMmsec(value)
        // forceFraction only changes the second argument passed to formatAmount, from 0 to 1.
        val decimals = if (forceFraction) 1 else 0
        return platform.formatAmount(mph, decimals, 1)
    }

    override fun internalSpeedToDisplay(value: Int): Float = getMphFromMmsec(value)

    override fun displaySpeedToInternal(value: Float): Int = getMmsecFromMph(value)

    override fun parseSpeed(text: String): Int? {
        val mph = text.parseFloat()
        return getMmsecFromMph(mph)
    }

    override fun getPaceUnitResource(): StringResource = Res.string.unit_minute_mi

    override fun formatPace(value: Int, forceFraction: Boolean): String {
        val secMin = getSecMiFromMmsec(value)
        return formatSeconds(secMin, forceFraction)
    }

    override fun parsePace(text: String): Int? {
        val secMin = parseSeconds(text)
        return getMmsecFromSecMi(secMin)
    }

    /**
     * Offers the current speed raised by 0.5 mph and by 1 mph. These steps are converted to about
     * 223 and 447 mm/s before being added to the internal value.
     */
    override fun suggestTreadmillSpeedLoadValues(currentValue: Int): List<String> {
        return listOf(
            formatSensorValue(SensorType.TreadmillSpeedControl.value, currentValue + getMmsecFromMph(0.5f)),
            formatSensorValue(SensorType.TreadmillSpeedControl.value, currentValue + getMmsecFromMph(1f))
        )
    }
}
