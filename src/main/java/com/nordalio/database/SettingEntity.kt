/*
 * One row of settings; directUpload defaults to false.
 */
package com.nordalio.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class SettingEntity(
    @PrimaryKey val id: Int = 0,
    val directUpload: Boolean = false
)
