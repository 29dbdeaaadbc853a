/*
 * A NodeWalker that also carries top and left padding values, both starting at 0.
 */
package com.ll100.leaf.ui.common.testable

class TextPaddingState : NodeWalker() {

    var paddingTop: Int = 0
    var paddingLeft: Int = 0

}
