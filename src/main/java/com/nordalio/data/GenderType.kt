/*
 * Gender choices, each mapped to a one-letter string code.
 */
package com.nordalio.data

enum class GenderType(val value: String) {
    Male("m"),
    Female("f")
}
