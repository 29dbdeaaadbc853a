/*
 * Wraps a knowledge point as a selectable row that can hold child rows; its level picks both the
 * row type and, through getLevel, the indent the adapter applies.
 */
package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import com.ll100.leaf.model.KnowledgePoint
import com.ll100.leaf.model2.Mappable
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.chad.library.adapter.base.entity.MultiItemEntity

class KnowledgeItem(val knowledge: KnowledgePoint, override var isSelected: Boolean, val knowledgeLevel: Int) : AbstractExpandableItem<MultiItemEntity>(), Selectable, Mappable {
    override fun getItemType(): Int {
        // Only level 1 maps to 101; any other level, such as 2 or 3, maps to 102.
        return if (knowledgeLevel == 1) KNOWLEDGE_PRIMARY else KNOWLEDGE_SECONDARY
    }

    override fun render(title: TextView, check: ImageView) {
        title.text = knowledge.name
    }

    override fun getLevel(): Int {
        return knowledgeLevel
    }

    companion object {
        private val KNOWLEDGE_PRIMARY = 101
        private val KNOWLEDGE_SECONDARY = 102

        val primaryType = KNOWLEDGE_PRIMARY
        val secondaryType = KNOWLEDGE_SECONDARY
    }

}
