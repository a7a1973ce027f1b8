/*
 * Holds one account row stored by Room and encodable with kotlinx.serialization, carrying contact
 * details, validity dates and synchronization timestamps and status.
 */
package com.nordalio.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a serialized record lacking keys still decodes, and the id
 * falls back to TEST_ACCOUNT_ID; the two dates are written as ISO-8601 text.
 */
@Entity
@Serializable
data class AccountEntity(
    @PrimaryKey val id: String = TEST_ACCOUNT_ID,
    val created: Long = 0,
    val modified: Long = 0,
    @Serializable(with = LocalDateIso8601Serializer::class) val cancelled: LocalDate? = null,
    @Serializable(with = LocalDateIso8601Serializer::class) val valid: LocalDate? = null,
    val name: String = "",
    val email: String = "",
    val phone: String? = null,
    val address: String? = null,
    val homepage: String? = null,
    val needSync: Boolean = false,
    val serverAccountModified: Long = 0,
    val serverUserModified: Long = 0,
    val serverPersonModified: Long = 0,
    val serverTemplateModified: Long = 0,
    val serverDiagnosticModified: Long = 0,
    val lastSynchronize: Long = 0,
    val lastSyncResult: String = ""
)
