/*
 * Declares Testable, an interface with no members.
 */
package com.ll100.leaf.ui.common.testable

interface Testable
