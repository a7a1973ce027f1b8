/*
 * Bundles a person with that person's diagnostics; the list is empty by default.
 */
package com.nordalio.data

import com.nordalio.database.DiagnosticEntity
import com.nordalio.database.PersonEntity

data class PersonWithDiagnostics(
    val person: PersonEntity,
    val diagnostics: List<DiagnosticEntity> = listOf()
)
