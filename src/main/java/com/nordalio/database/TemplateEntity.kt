package com.nordalio.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A report template or image of an account; type is a TemplateType value, content its bytes.
 */
@Entity
data class TemplateEntity(
    @PrimaryKey val id: String = "",
    val accountid: String = "",
    val deleted: Boolean = false,
    val modified: Long = 0,
    val type: Int = 0,
    val name: String = "",
    val content: ByteArray = ByteArray(0),
    val needSync: Boolean = false
)
