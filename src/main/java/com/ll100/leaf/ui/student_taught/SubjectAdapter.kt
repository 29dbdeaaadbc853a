/*
 * Binds each subject row from item_study_subject: the name, the posterUrl image loaded by Glide
 * into the cover view, and the description; it only reads the subjects list it was given.
 */
package com.ll100.leaf.ui.student_taught

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Subject

class SubjectAdapter(subjects: List<Subject>) : BaseQuickAdapter<Subject, BaseViewHolder>(R.layout.item_study_subject, subjects) {
    override fun convert(holder: BaseViewHolder, item: Subject) {
        val view = holder.itemView
        val itemName = view.findViewById<TextView>(R.id.subject_item_name)!!
        itemName.text = item.name
        val itemCover = view.findViewById<ImageView>(R.id.subject_item_cover)!!
        // Glide is keyed to the row view's context, and each bind starts a new load into the
        // reused ImageView, which replaces the request a recycled row had before.
        Glide.with(view.context).load(item.posterUrl).into(itemCover)

        val descriptionView = view.findViewById<TextView>(R.id.subject_item_description)!!
        descriptionView.text = item.description
    }
}
