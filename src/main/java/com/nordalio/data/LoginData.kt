/*
 * Holds login email and password as plain strings, both empty by default.
 */
package com.nordalio.data

data class LoginData(
    val email: String = "",
    val password: String = ""
)
