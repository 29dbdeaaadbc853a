/*
 * Lays out recommended textbooks as cards and sizes every card from the screen width before
 * filling in its cover, name and click callback. onBindViewHolder converts the screen width to dp
 * and passes fixed bounds to calculateItemWidth. It then writes the result back in pixels to the
 * item's layout params. The width depends only on the screen and on constants, so every card in
 * one list gets the same width.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ll100.bang_talk.R
import com.ll100.leaf.utils.DimensionUtils
import com.ll100.leaf.model.Textbook
import kotlin.math.abs
import kotlin.math.floor
import org.jetbrains.anko.px2dip

class RecommendTextbookAdapter(private val context: Context, private val recommendTextBooks: List<Textbook>, val onClickItemAction: (textbook: Textbook) -> Unit) :
    RecyclerView.Adapter<RecommendTextbookAdapter.RecommendTextbookViewHolder>() {

    inner class RecommendTextbookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView = itemView.findViewById<TextView>(R.id.recommend_name_text)!!
        val coverImageView = itemView.findViewById<ImageView>(R.id.recommend_textbook_image)!!
    }

    // Tries every item count that fits the wrapper width and returns the smallest clamped, floored item width.
    fun calculateItemWidth(minWidth: Float, maxWidth: Float, wrapperWidth: Float, horizontalMargin: Float, verticalImageRatio: Float): Float {
        // maxRange is the largest count of minWidth-plus-margin cards that fit, and minRange is
        // the count at maxWidth. With maxWidth at least minWidth and a positive wrapper width,
        // minRange never exceeds maxRange, so result holds at least one entry for first().
        val maxRange = (wrapperWidth / (minWidth + horizontalMargin)).toInt()
        var minRange = (wrapperWidth / (maxWidth + horizontalMargin)).toInt()
        var result = ArrayList<Pair<Float, Float>>()
        while (minRange <= maxRange) {
            // Worked example with the values from onBindViewHolder and a 340 dp wrapper: the
            // counts run from 2 to 3. For 2 cards, 340/2.15-15 is about 143 and is clamped to 120.
            // For 3 cards it is about 92.9 and is clamped to 95, so 95 is returned.
            val itemWidth = wrapperWidth / (minRange + verticalImageRatio) - horizontalMargin
            var targetWidth = itemWidth
            if (targetWidth > maxWidth) {
                targetWidth = maxWidth
            }
            if (targetWidth < minWidth) {
                targetWidth = minWidth
            }
            val remainingSpace =
                (wrapperWidth - minRange * (floor(targetWidth) + horizontalMargin)) / floor(targetWidth)
            val remainingRatio = abs(remainingSpace - verticalImageRatio)
            result.add(Pair(floor(targetWidth), remainingRatio))
            minRange++
        }
        var minItem = result.first()
        // Only the floored width decides the pick, so the narrowest candidate wins and a tie keeps
        // the earliest entry.
        for (item in result) {
            if (item.first < minItem.first) {
                minItem = item
            }
        }
        return minItem.first
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendTextbookViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.study_recommend_recycle_item, parent, false)
        return RecommendTextbookViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecommendTextbookViewHolder, position: Int) {
        val itemView = holder.itemView
        val layoutParams = itemView.layoutParams
        val wrapperWidth = context.px2dip(DimensionUtils.screenWidth(context)) - 20
        val width = calculateItemWidth(95f, 120f, wrapperWidth.toFloat(), 15f, 0.15f)

        layoutParams.width = DimensionUtils.dpToPx(context, width)

        val textbook = recommendTextBooks[position]
        Glide.with(context).load(textbook.coverUrl).into(holder.coverImageView)
        holder.nameTextView.text = textbook.name
        holder.itemView.setOnClickListener { onClickItemAction(textbook) }
    }

    override fun getItemCount(): Int {
        return recommendTextBooks.size
    }
}
