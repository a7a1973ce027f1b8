/*
 * Holds the permission kinds, with BLE as the sole value.
 */
package com.nordalio

/**
 * The permission a PermissionsManager reports on.
 */
enum class PermissionType {
    BLE
}
