/*
 * Signals, with no message, that the engine received too little audio.
 */
package com.ll100.leaf.vendor.speech

class NotEnoughDataException() : Exception() {
}
