/*
 * Enumerates three register states: pending, requesting and completed.
 */
package com.ll100.small_coin.json

enum class RegisterState {
    PENDING, COMPLETED, REQUESTING
}
