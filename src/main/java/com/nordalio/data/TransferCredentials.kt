/*
 * Identifies the client, account and user in each server request; serialized under its field
 * names.
 */
package com.nordalio.data

import kotlinx.serialization.Serializable

@Serializable
data class TransferCredentials(
  val version:   Int,
  val clientid:  String,
  val accountid: String,
  val email:     String,
  val token:     String
)
