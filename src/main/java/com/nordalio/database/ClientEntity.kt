package com.nordalio.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * This installation; the id is made once on the first start.
 */
@Entity
data class ClientEntity(
    @PrimaryKey val id: String = ""
)
