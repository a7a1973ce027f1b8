/*
 * Immutable pair of an integer load and its integer value.
 */
package com.nordalio.data

data class LoadPoint(
    val load: Int,
    val value: Int
)
