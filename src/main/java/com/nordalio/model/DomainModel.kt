/*
 * Contract for threshold and zone logic: it lists the threshold and zone types, checks whether
 * thresholds cover every type, and derives zones for a chart.
 */
package com.nordalio.model

import com.nordalio.data.ChartData
import com.nordalio.data.ThresholdType
import com.nordalio.data.ZoneData
import com.nordalio.data.ZoneType
import com.nordalio.database.ThresholdEntity

interface DomainModel {

	fun getThresholdTypes(): List<ThresholdType>

	fun getZoneTypes(): List<ZoneType>

	fun containsAllThresholds(thresholds: List<ThresholdEntity>): Boolean

	fun getThresholdTypesForDropdown(leftType: Int?, rightType: Int?): List<ThresholdType>

	fun calculateZones(chart: ChartData): List<ZoneData>

	/**
	 * Takes thresholds as a MutableList, so an implementation is allowed to change the caller's
	 * list.
	 */
	fun calculateExtraZones(chart: ChartData, threshold: ThresholdEntity, thresholds: MutableList<ThresholdEntity>): Boolean

}
