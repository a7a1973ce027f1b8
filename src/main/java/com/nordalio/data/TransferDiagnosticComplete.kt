package com.nordalio.data

import com.nordalio.database.CurveEntity
import com.nordalio.database.DiagnosticEntity
import com.nordalio.database.PointEntity
import com.nordalio.database.ThresholdEntity
import kotlinx.serialization.Serializable

/**
 * A diagnostic with everything needed to rebuild its chart. Points refer to curves by curveid,
 * which only has to be consistent inside one payload.
 */
@Serializable
data class TransferDiagnosticComplete(
  val diagnostic: DiagnosticEntity,
  val curves:     List<CurveEntity> = listOf(),
  val points:     List<PointEntity> = listOf(),
  val thresholds: List<ThresholdEntity> = listOf()
) : TransferData
