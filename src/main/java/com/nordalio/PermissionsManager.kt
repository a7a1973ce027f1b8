/*
 * Checks whether a permission is granted and asks for it.
 */
package com.nordalio

/**
 * Asks the system for a permission. A desktop needs none, so the model passes null instead.
 */
interface PermissionsManager {
    fun isPermissionGranted(): Boolean
    fun askPermission()
}
