/*
 * Holds the person list state: the search text, the matches, the opened person with diagnostics,
 * and the person or diagnostic chosen for removal.
 */
package com.nordalio.data

import com.nordalio.database.DiagnosticEntity
import com.nordalio.database.PersonEntity

data class PersonListData(
    val items: List<PersonEntity> = listOf(),
    val text: String = "",
    val current: PersonWithDiagnostics? = null,
    val personToRemove: PersonEntity? = null,
    val diagnosticToRemove: DiagnosticEntity? = null
)
