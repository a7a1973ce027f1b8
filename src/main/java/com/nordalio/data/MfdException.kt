package com.nordalio.data

/**
 * An error whose userMessage is shown to the user.
 */
class MfdException(val userMessage: Message, cause: Throwable? = null) : Exception(cause)
