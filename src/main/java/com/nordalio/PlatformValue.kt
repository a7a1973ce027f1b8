package com.nordalio

/**
 * Kept apart from getPlatform(): in one file both would compile to the JVM method getPlatform().
 */
val platform: Platform = getPlatform()
