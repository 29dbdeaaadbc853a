/*
 * A list adapter base that inflates rows from a layout id the subclass sets and hands each row and
 * its item to bindView.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

abstract class InflatingListAdapter<T>(private var dataList: List<T>) : BaseAdapter() {

    /**
     * Zero until a subclass calls setLayoutId, which must happen before the first row is created.
     */
    private var layoutId = 0

    fun createView(parent: ViewGroup): View {
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return view
    }

    protected fun setLayoutId(layoutId: Int) {
        this.layoutId = layoutId
    }

    override fun getCount(): Int = dataList.size

    override fun getItem(position: Int): T = dataList[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(id: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = createView(parent)
        }
        // Rows are reused through convertView, so bindView must set every field, not just the
        // changed ones.
        bindView(view.context, view, getItem(id))
        return view
    }

    abstract fun bindView(context: Context, view: View, item: T)
}
