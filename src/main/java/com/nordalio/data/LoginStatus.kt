/*
 * Gives the integer codes that a login check stores in checkStatus.
 */
package com.nordalio.data

/**
 * Unchecked is the status of a login that was never checked.
 */
enum class LoginStatus(val value: Int) {
    Unchecked(0),
    Success(1),
    Error(2),
    NeedUpdate(3),
    NeedPwLogin(4)
}
