/*
 * Holds user settings, currently only whether direct upload is on, off by default.
 */
package com.nordalio.data

data class SettingsData
constructor(
    val directUpload: Boolean = false
)
