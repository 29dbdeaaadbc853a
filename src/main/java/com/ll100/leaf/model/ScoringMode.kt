/*
 * Defines three scoring modes, named by the constants swt, ttt and stt.
 */
package com.ll100.leaf.model

enum class ScoringMode { swt, ttt, stt }
