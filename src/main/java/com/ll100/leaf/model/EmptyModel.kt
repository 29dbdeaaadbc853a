/*
 * Declares a GroupNode subclass that adds no members of its own.
 */
package com.ll100.leaf.model

class EmptyModel : GroupNode()
