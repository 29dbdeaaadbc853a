/*
 * Shows a list of Clazz entries in a RecyclerView, one row per entry, and opens ClazzActivity for
 * the tapped row. onCreateViewHolder inflates a row and ClazzViewHolder looks up its name TextView
 * once, onBindViewHolder fills that text and sets the click listener, and getItemCount limits
 * positions to the list size.
 */
package com.ll100.leaf.ui.student_me

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ll100.bang_talk.R
import com.ll100.leaf.model2.Clazz
import com.ll100.leaf.ui.common.school.ClazzActivity

import org.jetbrains.anko.intentFor

internal class ClazzAdapter(private val clazzs: List<Clazz>, val context: Context) :
        RecyclerView.Adapter<ClazzAdapter.ClazzViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClazzViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.student_container_clazz_item, parent, false)
        return ClazzViewHolder(view)
    }

    override fun onBindViewHolder(holder: ClazzViewHolder, position: Int) {
        val clazz = clazzs[position]
        // Row text is the school name, one space, then the class full name, so school "A" with
        // fullname "B1" shows "A B1".
        holder.clazzNameText.text =  clazz.school.name + " " + clazz.fullname
        holder.itemView.setOnClickListener { v : View ->
            val intent = context.intentFor<ClazzActivity>("clazz" to clazz).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))

        }
    }

    override fun getItemCount(): Int {
        return clazzs.size
    }

    inner class ClazzViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val clazzNameText: TextView = itemView.findViewById(R.id.student_clazz_item_name)!!

    }
}
