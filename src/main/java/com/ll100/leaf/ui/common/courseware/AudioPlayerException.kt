/*
 * Exception subclass that carries only a detail message.
 */
package com.ll100.leaf.ui.common.courseware

class AudioPlayerException(detailMessage: String) : Exception(detailMessage) {

}
