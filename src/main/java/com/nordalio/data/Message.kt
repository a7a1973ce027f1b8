/*
 * Holds a localizable message as a Compose string resource plus format arguments and an error
 * flag, and turns it into text during composition.
 */
package com.nordalio.data

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

data class Message constructor(
  val textKey: StringResource,
  val params: Array<Any>,
  val typeError: Boolean = false
) {
  /**
   * Wraps one string as the only format argument.
   */
  constructor(textKey: StringResource, text: String, typeError: Boolean = false) : this(textKey, arrayOf<Any>(text), typeError)
  constructor(textKey: StringResource, typeError: Boolean = false) : this(textKey, arrayOf(), typeError)

  /**
   * An empty params array uses the plain lookup; otherwise each param fills the format arguments
   * in order.
   */
  @Composable
  fun getMessage() = if (params.isEmpty()) stringResource(textKey) else stringResource(textKey, *params)
}
