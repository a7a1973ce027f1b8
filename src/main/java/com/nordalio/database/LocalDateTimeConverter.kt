/*
 * Lets Room store LocalDateTime as ISO text and read it back; NULL stays null.
 */
package com.nordalio.database

import androidx.room.TypeConverter
import kotlinx.datetime.LocalDateTime

/**
 * Date-times are stored as ISO text.
 */
class LocalDateTimeConverter {
    @TypeConverter
    fun fromText(value: String?): LocalDateTime? = value?.let { LocalDateTime.parse(it) }

    @TypeConverter
    fun toText(date: LocalDateTime?): String? = date?.toString()
}
