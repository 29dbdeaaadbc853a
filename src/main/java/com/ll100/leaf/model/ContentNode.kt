/*
 * Open base type for content nodes; it adds nothing to VisitableEntity, so subclasses such as
 * Passage supply the visitor behaviour.
 */
package com.ll100.leaf.model

open class ContentNode() : VisitableEntity()
