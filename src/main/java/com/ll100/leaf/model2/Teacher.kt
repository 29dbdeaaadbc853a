/*
 * A User subtype that adds no members of its own.
 */
package com.ll100.leaf.model2

class Teacher: User() {
}
