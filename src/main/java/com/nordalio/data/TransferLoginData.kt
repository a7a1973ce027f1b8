/*
 * Carries a versioned login payload of client id, email and password, serializable with
 * kotlinx.serialization.
 */
package com.nordalio.data

import kotlinx.serialization.Serializable

@Serializable
data class TransferLoginData(
  val version:  Int,
  val clientid: String,
  val email:    String,
  val password: String
)
