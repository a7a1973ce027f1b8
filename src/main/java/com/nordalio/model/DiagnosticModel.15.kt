package com.nordalio.model

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.nordalio.Repository
import com.nordalio.data.ChartData
import com.nordalio.data.LoadCurve
import com.nordalio.data.LoadData
import com.nordalio.data.LoadPoint
import com.nordalio.data.ThresholdEditData
import com.nordalio.data.ThresholdType
import com.nordalio.database.PointEntity
import com.nordalio.database.ThresholdEntity
import kotlinx.coroutines.launch

class DiagnosticModel(
  private val navController: NavHostController,
  val repository: Repository,
  private var formatter: Formatter,
  private var domain: DomainModel
) : ViewModel(), Logger {
  private val _state: MutableState<DiagnosticStatus> = mutableStateOf(DiagnosticStatus())

  private fun loadCurve(chart: ChartData, type: Int): LoadCurve? {
    val loadData = chart.load ?: return null
    var color = 0
    var maxId = 0L
    val points: MutableList<PointEntity> = mutableListOf()
    for (line in chart.lines) {
      if (line.curve.type != type) continue
      if (line.curve.id > maxId) maxId = line.curve.id
      // Color comes from the first matching line. maxId is the highest curve id among them.
      if (color == 0) color =
        line.curve.color
      points.addAll(line.values)
    }
    if (points.isEmpty()) return null
    // average walks neighbours by index, so the list must be in id order.
    points.sortBy { it.id }
    val loadValues = loadCurve(points, 150, loadData)
    if (loadValues == null) return null
    return LoadCurve(type, loadValues, color, "", maxId = maxId)
  }

  // Averages the values around each point and groups them by the load at that time
  private fun loadCurve(points: MutableList<PointEntity>, duration: Int, loadData: LoadData): MutableList<LoadPoint>? {
    val loadList: MutableList<LoadPoint> = mutableListOf()
    var lastTime = -1
    val count = points.size
    for (i in 0 until count) {
      val point = points[i]
      // Skips repeats of the previous time and non-positive readings. Only adjacent repeats are
      // caught, so order matters.
      if (point.time != lastTime && point.value > 0) {
        lastTime = point.time
        val value = average(points, i, duration)
        // Points past this one would also reach the end of the list before their window closes, so
        // the scan stops here.
        if (value == -1) break
        val loadValue = getCalculatedLoadAtTime(loadData.values, point.time)
        if (loadValue > 0) loadList.add(
          LoadPoint(load = loadValue,
            value = value))
      }
    }
    // Merges entries with equal load into one integer mean, e.g. (100,60), (100,62), (120,70)
    // gives (100,61), (120,70).
    if (loadList.isNotEmpty()) {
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
      // Flushes the last group. Every load kept is positive, so this holds whenever the list was
      // non-empty.
      if (lastLoad > 0 && countLoad > 0) result.add(LoadPoint(load = lastLoad, value = sumLoad / countLoad))
      return result
    }
    return null
  }

  /**
   * Sums positive values within duration time units before and after index first and returns their
   * integer mean, or -1 if the list ends before the forward window is covered. The caller passes a
   * positive point, so n is at least 1.
   */
  private fun average(points: MutableList<PointEntity>, first: Int, duration: Int): Int { // returns -1 if end is reached
    var i = first
    var point = points[first]
    var sum = 0
    var n = 0
    val time = point.time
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

  fun onShowRanges() {
    expandThresholdDropdown(false)
    navController.navigate("Ranges")
  }

  fun askRemoveThreshold(range: ThresholdEntity) {
    _state.value = _state.value.copy(error = null, message = null, thresholdToRemove = range)
  }

  fun cancelRemoveThreshold() {
    _state.value = _state.value.copy(error = null, message = null, thresholdToRemove = null)
  }

  fun removeThreshold(threshold: ThresholdEntity) {
    viewModelScope.launch {
      try {
        // Local state changes only after the repository call succeeds. On failure the confirmation
        // is still cleared.
        repository.removeThreshold(threshold, shouldAutoUpload(), transferCredentials)
        val chart = _state.value.chart
        // Works on a copy so the list held by the current state is not mutated.
        val thresholds = chart.thresholds.toMutableList()
        thresholds.remove(threshold)
        _state.value = _state.value.copy(error = null, message = null,
          chart = prepareZones(chart.copy(thresholds = thresholds)), thresholdToRemove = null)
      } catch (e: Exception) {
        _state.value = _state.value.copy(error = null, message = null, thresholdToRemove = null)
        errorHandler(e)
      }
    }
  }

  fun containsAllThresholds(): Boolean {
    val thresholds = _state.value.chart.thresholds
    return domain.containsAllThresholds(thresholds)
  }

  protected fun addThreshold(thresholds: MutableList<ThresholdEntity>, threshold: ThresholdEntity) {
    thresholds.add(threshold)
    thresholds.sortBy { it.time }
  }

  fun addThresholds() {
    val chart = _state.value.chart
    val thresholds = chart.thresholds.toMutableList()
    addThresholds(chart, thresholds)
    _state.value = _state.value.copy(error = null, message = null,
      chart = prepareZones(chart.copy(thresholds = thresholds)))
  }

  protected fun containsThreshold(thresholds: List<ThresholdEntity>, type: Int): Boolean {
    for (t in thresholds) if (t.type == type) return true
    return false
  }

  /**
   * Adds only the missing types, as placeholders at time 0 with the first load value and heart
   * rate 50.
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
   * Expects thresholds sorted by time, as addThreshold keeps them. Returns the last one at or
   * before pos, so a threshold exactly at pos counts as before.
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
    for (t in thresholds) {
      if (t.time > pos)
        return t
    }
    return null
  }

  fun getThresholdTypesForDropdown(): List<ThresholdType> {
    val chart = _state.value.chart
    val pos = chart.timePositionDsec
    val thresholds = chart.thresholds
    val before = getThresholdBefore(thresholds, pos)
    val after = getThresholdAfter(thresholds, pos)
    return domain.getThresholdTypesForDropdown(before?.type, after?.type)
  }

  fun startEditThreshold(threshold: ThresholdEntity) {
    val edit = ThresholdEditData(
      type = threshold.type,
      time = formatter.formatDuration(threshold.time, _state.value.chart.durationUnit),
      load = formatter.formatLoadValue(currentLoadType, threshold.loadvalue),
      heartrate = formatter.formatHeartRate(threshold.heartrate)
    )
    _state.value = _state.value.copy(error = null, message = null, thresholdEdit = edit)
  }

  fun cancelEditThreshold() {
    _state.value = _state.value.copy(error = null, message = null, thresholdEdit = null)
  }

  fun setThresholdEditTime(text: String) {
    // Does nothing when no edit is in progress.
    _state.value.thresholdEdit?.let { _state.value = _state.value.copy(thresholdEdit = it.copy(time = text)) }
  }

  fun setThresholdEditHeartrate(text: String) {
    _state.value.thresholdEdit?.let {
      _state.value = _state.value.copy(thresholdEdit = it.copy(heartrate = text)) }
  }

  fun setThresholdEditLoad(text: String) {
    _state.value.thresholdEdit?.let { _state.value = _state.value.copy(thresholdEdit = it.copy(load = text)) }
  }
}
