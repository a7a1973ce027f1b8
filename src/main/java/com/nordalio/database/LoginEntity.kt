package com.nordalio.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.nordalio.data.LoginStatus

/**
 * The stored login; LoginEntity() is the test account's. userid is the e-mail, checkStatus a
 * LoginStatus value and lastCheck the time (epoch s) of the last successful server check, which
 * decides access while offline.
 */
@Entity
data class LoginEntity(
    @PrimaryKey val id: String = TEST_ACCOUNT_ID,
    val accountid: String = TEST_ACCOUNT_ID,
    val userid: String = "",
    val token: String = "",
    val checkStatus: Int = LoginStatus.Unchecked.value,
    val checkError: String? = null,
    val lastCheck: Long = 0
)
