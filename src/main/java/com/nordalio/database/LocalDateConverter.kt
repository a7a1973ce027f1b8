/*
 * Converts between LocalDate and text for Room. Reading has a variant typed non-null and a
 * nullable one; writing has one that maps null to NULL.
 */
package com.nordalio.database

import androidx.room.TypeConverter
import kotlinx.datetime.LocalDate

/**
 * Dates are stored as ISO text (yyyy-MM-dd), so equal dates compare equal in SQL.
 */
class LocalDateConverter {
    /**
     * PersonDao_Impl.kt, kept as Room once generated it, reads dob through this non-null
     * signature, yet dob is optional: a NULL column must come back as null, so null is passed
     * through unchanged.
     */
    @TypeConverter
    fun fromTimestamp(value: String?): LocalDate = passNull(value?.let { LocalDate.parse(it) })

    // Room uses this one for nullable fields (AccountEntity.valid, cancelled, PersonEntity.dob).
    @TypeConverter
    fun fromNullableTimestamp(value: String?): LocalDate? = value?.let { LocalDate.parse(it) }

    @TypeConverter
    fun dateToTimestamp(date: LocalDate?): String? = date?.toString()
}

/**
 * T is erased, so the cast checks nothing and a null value comes back as null, whatever T claims.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> passNull(value: Any?): T = value as T
