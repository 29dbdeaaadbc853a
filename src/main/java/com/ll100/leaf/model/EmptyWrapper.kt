/*
 * A User2 subclass that declares no members of its own.
 */
package com.ll100.leaf.model

class EmptyWrapper : User2()
