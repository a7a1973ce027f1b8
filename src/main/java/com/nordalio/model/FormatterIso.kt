/*
 * Converts between stored integer units (millimetres for height, grams for weight, mm/s for speed)
 * and metric text for display and input. Format methods turn the stored integer into a float in
 * the display unit and pass it to platform.formatAmount. Parse methods run in reverse and truncate
 * to an integer with toInt. Pace is shown as seconds per kilometre and derived from the same mm/s
 * speed value.
 */
package com.nordalio.model

import com.nordalio.data.SensorType
import com.nordalio.platform
import org.jetbrains.compose.resources.StringResource
import nordalio.composeapp.generated.resources.Res
import nordalio.composeapp.generated.resources.centimeter_shortcut
import nordalio.composeapp.generated.resources.kilogramm_shortcut
import nordalio.composeapp.generated.resources.unit_km_h

class FormatterIso : Formatter() {
    
    //****************************************** Height ***********************************************
    
    override val personHeightUnitResource: StringResource get()
    {
        return Res.string.centimeter_shortcut
    }
    
    /**
     * A null height gives an empty string; 1755 mm is formatted from 175.5.
     */
    override fun formatPersonHeight(height: Int?): String
    {
        return getCmFromMm(height)?.let {
            platform.formatAmount(it, 0, 1)
        } ?: ""
    }
    
    fun getCmFromMm(mm: Int?): Float?
    {
        return  mm?.let { it/ 10f }
    }
    
    /**
     * Empty text gives null; otherwise parseFloat's result is scaled and truncated, so 175.55 cm
     * becomes 1755 mm.
     */
    override fun parsePersonHeight(text: String): Int?
    {
        if (text.isEmpty()) {
            return null
        }
        val cm = parseFloat(text)
        return getMmFromCm(cm)
    }
    
    fun getMmFromCm(cm: Float?): Int?
    {
        return cm?.let { (it * 10.0f).toInt()  }
    }
    
    //****************************************** Weight ***********************************************
    
    override val personWeightUnitResource: StringResource get()
    {
        return Res.string.kilogramm_shortcut
    }
    
    /**
     * A null weight gives an empty string; 72500 g is formatted from 72.5.
     */
    override fun formatPersonWeight(weight: Int?): String
    {
        return getKgFromGramm(weight)?.let {
            platform.formatAmount(it, 0, 2)
        } ?: ""
    }
    
    fun getKgFromGramm(gramm: Int?): Float?
    {
        return gramm?.let { it / 1000f }
    }
    
    override fun parsePersonWeight(text: String): Int?
    {
        if (text.isEmpty()) {
            return null
        }
        val kg = parseFloat(text)
        return getGrammFromKg(kg)
    }
    
    fun getGrammFromKg(kg: Float?): Int?
    {
        return kg?.let { (it * 1000.0f).toInt()  }
    }

    //****************************************** Speed ***********************************************

    override val speedUnitResource : StringResource get()
    {
        return Res.string.unit_km_h
    }

    /**
     * The second formatAmount argument is 1 when forceFraction is set, else 0. For example, 2778
     * mm/s becomes 10.0008 before formatting.
     */
    override fun formatSpeed(value: Int, forceFraction: Boolean) : String
    {
        return platform.formatAmount(getKmhFromMmsec(value),
                                     if (forceFraction) 1 else 0,
                                     1)
    }

    /**
     * Unlike height and weight, empty text is not checked here before parseFloat.
     */
    override fun parseSpeed(text: String): Int? {
        val kmh = parseFloat(text)
        return getMmsecFromKmh(kmh)
    }

    //****************************************** Pace ***********************************************

    override fun formatPace(value: Int, forceFraction: Boolean): String {
        return formatSeconds(getSecKmFromMmsec(value), forceFraction)
    }

    override fun parsePace(text: String) : Int? {
        val secKm = parseSeconds(text)
        return  getMmsecFromSecKm(secKm)
    }
    
    /**
     * 0.0036 is 3600 s/h divided by 1,000,000 mm/km, so mm/s times 0.0036 gives km/h.
     */
    fun getKmhFromMmsec(mMsec: Int) : Float
    {
        return 0.0036f * mMsec
    }

    fun getMmsecFromKmh(kmh: Float) : Int
    {
        return (kmh / 0.0036f).toInt()
    }

    /**
     * 100000/6 equals 1,000,000 mm/km over 60 s/min: 2778 mm/s gives about 6.0 min/km.
     */
    fun getMinKmFromMmsec(mMsec: Int) : Float
    {
        return 100000f/mMsec/6f
    }

    /**
     * Seconds per kilometre is 1,000,000 mm/km divided by mm/s, truncated: 2778 gives 359.
     */
    fun getSecKmFromMmsec(mMsec: Int) : Int
    {
        return (1000000f / mMsec).toInt()
    }

    fun getMmsecFromMinKm(minKm: Float) : Int
    {
        return (100000f / 6f / minKm).toInt()
    }

    /**
     * Inverse of getSecKmFromMmsec: 359 s/km gives 2785 mm/s after truncation, not the 2778 it
     * came from.
     */
    fun getMmsecFromSecKm(secKm: Int) : Int
    {
        return (1000000f / secKm).toInt()
    }

    /**
     * Suggests three speeds 1, 1.5 and 2 km/h above the current value, each step truncated to mm/s
     * first (1 km/h is 277 mm/s). Each value is formatted through the treadmill-speed sensor
     * formatter.
     */
    override fun suggestTreadmillSpeedLoadValuesKmh(currentValue: Int): List<String>
    {
        val list = mutableListOf<String>()
        
        list.add(formatSensorValue(SensorType.TreadmillSpeedControl.value, currentValue + getMmsecFromKmh(1.0f)))
        list.add(formatSensorValue(SensorType.TreadmillSpeedControl.value, currentValue + getMmsecFromKmh(1.5f)))
        list.add(formatSensorValue(SensorType.TreadmillSpeedControl.value, currentValue + getMmsecFromKmh(2.0f)))
        
        return list
    }
}
