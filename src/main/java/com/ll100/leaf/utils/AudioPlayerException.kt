/*
 * Exception subclass that carries only a detail message string.
 */
package com.ll100.leaf.utils

class AudioPlayerException(detailMessage: String) : Exception(detailMessage)
