/*
 * Pairs a diagnostic with its person, as findAddCurve returns them.
 */
package com.nordalio.data

import com.nordalio.database.DiagnosticEntity
import com.nordalio.database.PersonEntity

data class AddCurveItem(
    val person: PersonEntity,
    val diagnostic: DiagnosticEntity
)
