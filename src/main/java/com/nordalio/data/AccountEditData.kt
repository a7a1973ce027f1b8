/*
 * Holds the account form fields as text, each empty by default.
 */
package com.nordalio.data

data class AccountEditData(
    val ident: String = "",
    val name: String = "",
    val email: String = "",
    val phone: String = "",
    val address: String = ""
)
