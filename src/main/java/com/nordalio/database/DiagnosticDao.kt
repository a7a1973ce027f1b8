/*
 * Stores diagnostics together with their curves, points and thresholds, and reads them back as one
 * ChartData. save writes the diagnostic, sends each line and the optional load through the same
 * curve-then-points insert, and then writes the thresholds. loadChart does the reverse: it joins
 * curves to their points and splits them on isload. Threshold writes come in two forms, plain and
 * transactional, and the transactional ones also stamp the modified time and set needSync.
 * findForSync later selects rows with needSync set, and resetForSync clears it.
 */
package com.nordalio.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.nordalio.data.ChartData
import com.nordalio.data.LineData
import com.nordalio.data.LoadData
import kotlin.time.Clock

/**
 * Manages the access to the underlying storage engine
 */
@Dao
interface DiagnosticDao {

	@Transaction
	suspend fun save(chart: ChartData, cleanup: Boolean): ChartData {
		val diagnostic = chart.diagnostic
		// With cleanup set, the diagnostic's existing curves and thresholds are deleted first, so
		// saving the same chart again replaces them instead of adding a second copy.
		if (cleanup) {
			deleteDiagramCurves(diagnostic.id)
			deleteDiagramThresholds(diagnostic.id)
		}
		// REPLACE lets an existing diagnostic row with the same key be overwritten instead of
		// failing.
		insert(diagnostic)
		val lineList = ArrayList<LineData>()
		for (it in chart.lines) {
			val savedLine = saveLine(it, diagnostic.id)
			lineList.add(savedLine)
		}
		val savedLoad = chart.load?.let { saveLoad(it, diagnostic.id) }
		val thresholdList = ArrayList<ThresholdEntity>()
		for (threshold in chart.thresholds) {
			// Each threshold is relinked to this diagnostic's id, whatever diagnosticid it carried
			// before.
			val storeThreshold = threshold.copy(diagnosticid = diagnostic.id)
			insertThreshold(storeThreshold)
			thresholdList.add(storeThreshold)
		}
		// The returned chart carries the inserted curve ids and the relinked points and
		// thresholds, not the caller's originals.
		return chart.copy(diagnostic = diagnostic, lines = lineList, load = savedLoad, thresholds = thresholdList)
	}

	/**
	 * Inserts the curve as a new row under the given diagnostic, then inserts its points pointing
	 * at that curve.
	 */
	suspend fun saveLine(line: LineData, diagnosticid: String): LineData {
		// Insert the curve
		val storeCurve = line.curve.copy(
            id = 0,
            diagnosticid = diagnosticid
        )
		// The Long returned by this @Insert is the new row id, and it becomes the curve id used
		// below.
		val id = insertCurve(storeCurve)
		// Insert related points
		val points = ArrayList<PointEntity>()
		for (point in line.values) {
			// Points are relinked to the new curve, so if insertCurve returns 7, every point is
			// stored with curveid 7.
			points.add(point.copy(curveid = id))
		}
		insertPoints(points)
		return line.copy(curve = storeCurve.copy(id = id), values = points)
	}

	/**
	 * Same steps as saveLine, applied to the chart's load curve.
	 */
	suspend fun saveLoad(load: LoadData, diagnosticid: String): LoadData {
		// Insert the curve
		val storeCurve = load.curve.copy(
            id = 0,
            diagnosticid = diagnosticid
        )
		val id = insertCurve(storeCurve)
		// Insert related points
		val points = ArrayList<PointEntity>()
		for (point in load.values) {
			points.add(point.copy(curveid = id))
		}
		insertPoints(points)
		return load.copy(curve = storeCurve.copy(id = id), values = points)
	}

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun insert(item: DiagnosticEntity)

	@Update
	suspend fun update(item: DiagnosticEntity)

	@Delete
	suspend fun delete(item: DiagnosticEntity)

	/**
	 * Skips diagnostics flagged deleted. getAllForPerson below keeps them.
	 */
	@Query("SELECT * FROM DiagnosticEntity WHERE personid=:personid and deleted=false ORDER BY creation DESC")
	suspend fun getForPerson(personid: String): List<DiagnosticEntity>

	@Query("SELECT * FROM DiagnosticEntity WHERE personid=:personid ORDER BY creation DESC")
	suspend fun getAllForPerson(personid: String): List<DiagnosticEntity>

	@Query("SELECT * FROM DiagnosticEntity WHERE id=:id")
	suspend fun readDiagnostic(id: String): DiagnosticEntity

	/**
	 * text goes straight into LIKE, so the caller must add any % wildcards. LIMIT 100 counts
	 * joined person-diagnostic rows, not persons.
	 */
	@Query("SELECT * FROM PersonEntity p JOIN DiagnosticEntity d ON p.id=d.personid WHERE p.deleted=false AND p.accountid=:accountId AND d.deleted=false AND d.type=:type and (firstname like :text OR surname like :text) ORDER BY d.creation DESC LIMIT 100")
	suspend fun findPersonDiagnostics(accountId: String, type: Int, text: String): Map<PersonEntity, List<DiagnosticEntity>>

	@Query("SELECT * FROM DiagnosticEntity WHERE personid=:personId AND deleted=false AND type=:type ORDER BY creation DESC LIMIT 100")
	suspend fun findDiagnosticsForPerson(personId: String, type:Int): List<DiagnosticEntity>

	/**
	 * Every change made through this query also flags the row for the next sync.
	 */
	@Query("UPDATE DiagnosticEntity SET modified=:modified, needSync=true WHERE id=:id")
	suspend fun setDiagnosticModified(id: String, modified: Long)

	@Query("UPDATE DiagnosticEntity SET needSync=false WHERE id=:id")
	suspend fun resetForSync(id: String)

	/**
	 * Returns the account's unsynced diagnostics, oldest modification first.
	 */
	@Query("SELECT d.* FROM DiagnosticEntity d, PersonEntity p WHERE p.accountid=:accountId AND p.id=d.personid AND d.needSync=true ORDER BY d.modified")
	suspend fun findForSync(accountId: String): List<DiagnosticEntity>

	/**
	 * Matches an exact creation timestamp and may return several diagnostic types.
	 */
	@Query("SELECT * FROM DiagnosticEntity WHERE deleted=false AND personid=:personId AND creation=:creation ORDER BY type")
	suspend fun findByPersonAndCreation(personId: String, creation: Long): List<DiagnosticEntity>

	// Some very internal functions used by the chart APIs
	@Query("DELETE FROM CurveEntity WHERE diagnosticid=:id")
	suspend fun deleteDiagramCurves(id: String)

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun insertCurve(item: CurveEntity): Long

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun insertPoints(items: List<PointEntity>)

	//For the view data between tables must be done a Join
	@Query("SELECT * FROM CurveEntity c JOIN PointEntity p ON p.curveid=c.id WHERE c.diagnosticid=:diagnosticid ORDER BY c.type, p.time")
	suspend fun getCurvesForDiagnostic(diagnosticid: String): Map<CurveEntity, List<PointEntity>>

	//thresholds
	@Query("SELECT * FROM ThresholdEntity WHERE diagnosticid=:diagnosticid ORDER BY time")
	suspend fun getThresholdForDiagnostic(diagnosticid: String): List<ThresholdEntity>

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun insertThreshold(threshold: ThresholdEntity)

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun insertThresholds(thresholds: List<ThresholdEntity>)

	@Transaction
	suspend fun insertThresholdsAndSetModified(diagnosticID: String, thresholds: List<ThresholdEntity>) {
		for (t in thresholds) {
			insertThreshold(t)
		}
		setDiagnosticModified(diagnosticID, modifiedTs())
	}

	@Update
	suspend fun updateThreshold(threshold: ThresholdEntity)

	@Query("DELETE FROM ThresholdEntity WHERE diagnosticid=:id")
	suspend fun deleteDiagramThresholds(id: String)

	@Transaction
	suspend fun loadChart(diagnosticid: String): ChartData {
		val diagnostic = readDiagnostic(diagnosticid)
		val points = getCurvesForDiagnostic(diagnosticid)
		val chartLines = arrayListOf<LineData>()
		var chartLoad: LoadData? = null
		for ((curve, value) in points) {
			// If more than one curve has isload set, the last one iterated becomes the load.
			if (curve.isload) {
				chartLoad = LoadData(curve = curve, values = value)
			} else {
				chartLines.add(LineData(curve = curve, values = value))
			}
		}
		val thresholds = getThresholdForDiagnostic(diagnosticid)
		return ChartData(diagnostic = diagnostic, lines = chartLines, load = chartLoad, thresholds = thresholds)
	}


    @Delete
	suspend fun deleteThreshold(threshold: ThresholdEntity)

	/**
	 * Wall-clock time in epoch milliseconds, as stored in the modified column.
	 */
	fun modifiedTs(): Long = Clock.System.now().toEpochMilliseconds()

	@Transaction
	suspend fun deleteThresholdAndSetModified(threshold: ThresholdEntity) {
		deleteThreshold(threshold)
		setDiagnosticModified(threshold.diagnosticid, modifiedTs())
	}

	@Transaction
	suspend fun saveThresholdAndSetModified(threshold: ThresholdEntity): ThresholdEntity {
		insertThreshold(threshold)
		setDiagnosticModified(threshold.diagnosticid, modifiedTs())
		return threshold
	}

	suspend fun saveThreshold(threshold: ThresholdEntity): ThresholdEntity {
		insertThreshold(threshold)
		return threshold
	}

	@Transaction
	suspend fun saveThresholdsAndSetModified(diagnosticId: String, thresholds: List<ThresholdEntity>): List<ThresholdEntity> {
		insertThresholds(thresholds)
		setDiagnosticModified(diagnosticId, modifiedTs())
		return getThresholdForDiagnostic(diagnosticId)
	}

	/**
	 * Same as saveThresholdsAndSetModified but leaves modified and needSync untouched.
	 */
	suspend fun saveThresholds(diagnosticId: String, thresholds: List<ThresholdEntity>): List<ThresholdEntity> {
		insertThresholds(thresholds)
		return getThresholdForDiagnostic(diagnosticId)
	}
}
