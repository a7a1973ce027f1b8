package com.nordalio.data

import com.nordalio.database.AccountEntity
import com.nordalio.database.UserEntity
import kotlinx.serialization.Serializable

/**
 * The server's answer to a login and to a login check. status is a LoginStatus value; a refused
 * login has success false and the reason in error. A check answered by the server has success
 * true and tells in status whether the token still holds (Success) or a password login is needed
 * (NeedPwLogin). account and user are the server's copies, sent with status Success.
 */
@Serializable
data class TransferLoginResult(
  val success: Boolean = false,
  val error:   String? = null,
  val status:  Int = LoginStatus.Error.value,
  val token:   String = "",
  val account: AccountEntity? = null,
  val user:    UserEntity? = null
)
