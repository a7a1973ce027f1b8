/*
 * Holds one date's logging entries and an optional details entry; the date defaults to the Unix
 * epoch day.
 */
package com.nordalio.data

import com.nordalio.database.LoggingEntity
import kotlinx.datetime.LocalDate

data class LogData(
    val date: LocalDate = LocalDate(1970,1,1),
    val entries: List<LoggingEntity> = listOf(),
    val details: LoggingEntity? = null
)
