package com.nordalio.data

import kotlinx.serialization.Serializable

/**
 * The server's answer to an upload: success, or the reason it was refused.
 */
@Serializable
data class TransferResult(
  val success: Boolean = false,
  val error:   String? = null
)
