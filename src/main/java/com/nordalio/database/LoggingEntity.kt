package com.nordalio.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One log line; time in epoch seconds.
 */
@Entity
data class LoggingEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val time: Long = 0,
    val text: String = ""
)
