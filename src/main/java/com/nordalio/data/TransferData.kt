/*
 * Declares a sealed interface that kotlinx.serialization can encode polymorphically across its
 * subtypes.
 */
package com.nordalio.data

import kotlinx.serialization.Serializable

@Serializable
sealed interface TransferData
