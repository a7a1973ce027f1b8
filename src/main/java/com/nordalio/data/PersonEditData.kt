/*
 * Holds a person being edited, with birth date, height and weight as text.
 */
package com.nordalio.data

import com.nordalio.database.PersonEntity

data class PersonEditData(
    val person: PersonEntity = PersonEntity(),
    val birthDate: String = "",
    val height: String = "",
    val weight: String = ""
)
