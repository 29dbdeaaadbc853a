/*
 * Visitor base with one empty overload per node type, so a subclass overrides only the overloads
 * it needs. Each call goes to the overload chosen by the argument's static type.
 */
package com.ll100.leaf.model

open class NodeVisitor {
	open fun visit(node: VisitableEntity) {}
	open fun visit(node: SpannableText) {}
	open fun visit(node: SectionNode) {}
	open fun visit(node: GroupNode) {}
	open fun visit(node: Level) {}
	open fun visit(node: Passage) {}
	open fun visit(node: ImageElement) {}
	open fun visit(node: SimpleText) {}
	open fun visit(node: ParagraphNode) {}
    open fun visit(node: TextNode) {}
}
