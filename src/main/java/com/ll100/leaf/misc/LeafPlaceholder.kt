/*
 * Empty class with no members or behavior.
 */
package com.ll100.leaf.misc

class LeafPlaceholder
