/*
 * Shows a list of TestablePage objects, one view per page. Subclasses build each view through
 * createPageView, and the bound view receives its page through accept.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ll100.leaf.model2.Result2
import com.ll100.leaf.ui.common.testable.PageListener
import com.ll100.leaf.ui.common.testable.TestablePage

abstract class PageAdapter(private var pages: List<TestablePage>): RecyclerView.Adapter<PageAdapter.PageHolder>() {
    class PageHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        val part = pages[position]
        /**
         * The item view must implement PageListener, otherwise this cast throws.
         */
        part.accept(holder.itemView as PageListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
        val part = pages[viewType]
        val result = com.ll100.leaf.model2.Result2<View>()
        createPageView(part, parent, result)
        // createPageView must fill result.value, or this line throws.
        return PageHolder(result.value!!)
    }

    override fun getItemCount(): Int {
        return pages.size
    }

    abstract fun createPageView(part: TestablePage, parent: ViewGroup, result: Result2<View>)

    /**
     * With the position as view type, onCreateViewHolder receives the position, looks up that page
     * and builds its own view, so no view is reused for another page.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
