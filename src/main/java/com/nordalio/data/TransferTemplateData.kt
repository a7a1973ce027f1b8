package com.nordalio.data

import kotlinx.serialization.Serializable

/**
 * A template on the wire; data holds the template bytes as Base64.
 */
@Serializable
data class TransferTemplateData(
  val id:       String,
  val deleted:  Boolean = false,
  val modified: Long = 0,
  val type:     Int = 0,
  val name:     String = "",
  val data:     String = ""
) : TransferData
