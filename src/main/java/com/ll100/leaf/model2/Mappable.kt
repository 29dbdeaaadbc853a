/*
 * Declares an empty marker interface that adds no members to implementers.
 */
package com.ll100.leaf.model2

interface Mappable
