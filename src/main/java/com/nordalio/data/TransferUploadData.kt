package com.nordalio.data

import kotlinx.serialization.Serializable

/**
 * The body of an upload or download request: the credentials and the item.
 */
@Serializable
data class TransferUploadData<T>(
  val credentials: TransferCredentials,
  val data:        T
)
