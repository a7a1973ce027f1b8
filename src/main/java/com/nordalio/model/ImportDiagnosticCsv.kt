/*
 * importDiagnostic turns files into rows of cells, and getPerson and getChart read those same
 * rows, each collecting the key-value part through getKeys. getChart needs a person id, so the
 * person is settled before the chart is built. Rows of several files run into one list, so keys
 * count only before the first time row, and every row after it is read as a point.
 */
package com.nordalio.model

import com.nordalio.data.ChartData
import com.nordalio.data.DiagnosticType
import com.nordalio.data.GenderType
import com.nordalio.data.LineData
import com.nordalio.data.LoadData
import com.nordalio.data.SensorType
import com.nordalio.database.CurveEntity
import com.nordalio.database.DiagnosticEntity
import com.nordalio.database.PersonEntity
import com.nordalio.database.PointEntity
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.readString
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

/**
 * Reads diagnostics from CSV files, comma separated:
 * ```
 * surname,Mustermann
 * firstname,Erika
 * birthdate,1990-05-17
 * gender,f
 * type,ergometer
 * start,2024-03-01T10:15:00
 * time,load,HeartRate,MuscleOxygen:Moxy L
 * 0,50,95,650
 * 30,50,102,641
 * ```
 * Rows up to the one starting with "time" are key-value pairs. That row names the columns: time
 * in seconds, the load, then one column per sensor with its SensorType name, optionally followed
 * by ":" and a title. Every row after it is one point in time. Values are whole numbers as the
 * program stores them (load in watts or mm/s, heart rate in bpm, muscle oxygen in tenths of a
 * percent); an empty cell gives no point.
 */
class ImportDiagnosticCsv {

    /**
     * The rows of all files, in order, each split into trimmed cells. Blank lines are dropped.
     */
    suspend fun importDiagnostic(fileList: List<PlatformFile>): List<List<String>> {
        val rows = ArrayList<List<String>>()
        for (file in fileList) {
            for (line in file.readString().lines()) {
                if (line.isNotBlank()) {
                    // Splits on every comma with no quoting rules; since blank lines are dropped
                    // first, each kept row has at least one cell, which the row[0] reads rely on.
                    rows.add(line.split(",").map { it.trim() })
                }
            }
        }
        return rows
    }

    /**
     * The person of the key-value rows, or null without surname, first name and birth date.
     */
    fun getPerson(values: List<List<String>>): PersonEntity? {
        val keys = getKeys(values)
        val surname = keys["surname"] ?: return null
        val firstname = keys["firstname"] ?: return null
        val dob = keys["birthdate"] ?: return null
        // Lowercased before matching GenderType values, so "F" finds "f"; an unknown gender gives
        // a null gender, not an error.
        val gender = keys["gender"]?.lowercase()
        // LocalDate.parse wants the ISO form, such as 1990-05-17, and throws on anything else.
        return PersonEntity(
            firstname = firstname,
            surname = surname,
            dob = LocalDate.parse(dob),
            gender = GenderType.entries.firstOrNull { it.value == gender }?.value
        )
    }

    /**
     * The diagnostic of the person with a line per sensor column and the load, which gets a point
     * wherever its value changes.
     */
    fun getChart(list: List<List<String>>, personId: String): ChartData {
        val keys = getKeys(list)
        val typeName = keys["type"] ?: throw IllegalArgumentException("CSV: no type")
        val type = DiagnosticType.entries.firstOrNull { it.name.equals(typeName, true) }
            ?: throw IllegalArgumentException("CSV: unknown type $typeName")
        val start = keys["start"] ?: throw IllegalArgumentException("CSV: no start")
        // The start has no zone, so it is read in the zone of the importing machine before
        // conversion to epoch seconds.
        val creation = LocalDateTime.parse(start).toInstant(TimeZone.currentSystemDefault()).epochSeconds
        val headerIndex = list.indexOfFirst { it[0] == "time" }
        if (headerIndex < 0) throw IllegalArgumentException("CSV: no time row")
        val header = list[headerIndex]
        val rows = list.subList(headerIndex + 1, list.size)

        val lines = ArrayList<LineData>()
        // Column 0 is the time and column 1 the load, so sensors start at 2.
        for (column in 2 until header.size) {
            // Without ":", substringBefore and substringAfter both return the whole cell, so
            // "HeartRate" also gets the title "HeartRate".
            val typeText = header[column].substringBefore(":")
            val sensorType = SensorType.entries.firstOrNull { it.name.equals(typeText, true) }
                ?: throw IllegalArgumentException("CSV: unknown sensor ${header[column]}")
            val points = ArrayList<PointEntity>()
            for (row in rows) {
                val value = row.getOrNull(column) ?: ""
                if (value.isNotEmpty()) {
                    // Time is scaled by ten, so a row at 30 seconds gets 300; a non-numeric cell
                    // throws NumberFormatException.
                    points.add(PointEntity(0, row[0].toInt() * 10, value.toInt()))
                }
            }
            // Colours cycle through LINE_COLORS by column, so the fifth sensor column, column 6,
            // reuses the first colour.
            val curve = CurveEntity(
                diagnosticid = "",
                type = sensorType.value,
                isload = false,
                color = LINE_COLORS[(column - 2) % LINE_COLORS.size],
                title = header[column].substringAfter(":"),
                sensor = ""
            )
            lines.add(LineData(curve = curve, values = points))
        }

        val loads = ArrayList<PointEntity>()
        for (row in rows) {
            // Every data row needs a numeric load cell; a missing or empty one throws.
            val value = row[1].toInt()
            // The first row always adds a point; loads 50, 50, 60, 50 at 0, 30, 60 and 90 seconds
            // give points at 0, 60 and 90, stored as 0, 600 and 900.
            if (loads.lastOrNull()?.value != value) {
                loads.add(PointEntity(0, row[0].toInt() * 10, value))
            }
        }
        // Treadmill diagnostics get a speed load curve, every other type a bike power curve.
        val loadCurve = CurveEntity(
            diagnosticid = "",
            type = if (type == DiagnosticType.TREADMILL) SensorType.TreadmillSpeedControl.value else SensorType.BikePower.value,
            isload = true,
            color = 0xFF6A00,
            title = "",
            sensor = ""
        )

        return ChartData(
            diagnostic = DiagnosticEntity(personid = personId, type = type.value, creation = creation),
            lines = lines,
            load = LoadData(curve = loadCurve, values = loads)
        )
    }

    private fun getKeys(rows: List<List<String>>): Map<String, String> {
        val keys = HashMap<String, String>()
        for (row in rows) {
            if (row[0] == "time") break
            // A repeated key keeps its last value, and a key with an empty value is left out, so a
            // gender row with no value reads as absent.
            if (row.size > 1 && row[1].isNotEmpty()) keys[row[0]] = row[1]
        }
        return keys
    }
}

/**
 * The literals exceed the Int range and are Long; toInt keeps their low 32 bits as the colour Int.
 */
private val LINE_COLORS = listOf(0xFF0000FF.toInt(), 0xFF007F00.toInt(), 0xFFFF0000.toInt(), 0xFF800080.toInt())
