/*
 * Only reads ApiService.serverUrl, so true does not mean the server is reachable.
 */
package com.nordalio.internet

/**
 * Tells whether a server can be used: true when the server address (the JVM system property
 * nordalio.server) is set. Cheap, no network traffic, so it may be called during composition.
 */
class InternetHandler {
    fun hasInternetAccess(): Boolean = !ApiService.serverUrl().isNullOrBlank()
}
