/*
 * Binds each WorkathonRow to a card: convert fills the header, a nested homework list, the remark
 * and a date column, in that order. The homework list is filtered by filterMode and gets a new
 * HomeworkListAdapter on each bind, and tapping a homework calls onClickChildItem. The more icon
 * opens a popup menu whose remove item asks for confirmation, sends an archive request and, on
 * success, logs one event per homework and drops the row from the adapter data. The date column
 * compares each row's publish date with the row above it, so rows are grouped under shared date
 * headers.
 */
package com.ll100.leaf.ui.teacher_workout

import android.os.Build
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AppActivity
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.model.WorkathonRow
import com.ll100.leaf.request.WorkathonArchiveRequest
import com.ll100.leaf.utils.CountdownTimer
import com.ll100.leaf.utils.DateFormatUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.Date
import java.util.Locale
import org.joda.time.DateTime
import org.jetbrains.anko.dip

/**
 * filterMode is "focusable", "unconfirmed", or any other value (null included), which shows every
 * homework; it is also passed on to HomeworkListAdapter.
 */
class WorkathonCardAdapter(workathonInfos: ArrayList<WorkathonRow>,
                           private val filterMode: String?,
                           val onClickChildItem: (Workathon, Courseware) -> Unit,
                           val activity: AppActivity)
    : BaseQuickAdapter<WorkathonRow, BaseViewHolder>(R.layout.teacher_workathon_card, workathonInfos) {

    override fun convert(helper: BaseViewHolder, workathonInfo: WorkathonRow) {
        val workathon = workathonInfo.workathon
        bindHeader(helper, workathonInfo)
        bindHomeworks(helper, workathon, workathonInfo)
        bindRemark(helper, workathon)
        bindDate(helper, workathon)
    }

    private fun bindHeader(helper: BaseViewHolder, workathonInfo: WorkathonRow) {
        val workathon = workathonInfo.workathon
        helper.setText(R.id.workathon_card_title, workathon.clazz.fullname)
        helper.setText(R.id.workathon_card_assigner_name, workathon.assignerName)
        helper.setText(R.id.workathon_card_subject, workathon.subjectName)

        // The click listener is replaced on every bind so that a recycled card opens the menu for
        // the row it now shows.
        val moreEventView = helper.itemView.findViewById<ImageView>(R.id.more_event)!!
        moreEventView.visibility = View.VISIBLE
        moreEventView.setOnClickListener { showPopupMenu(it, workathonInfo) }
    }

    private fun bindHomeworks(
        helper: BaseViewHolder,
        workathon: Workathon,
        workathonInfo: WorkathonRow
    ) {
        val context = helper.itemView.context
        val cardView = helper.itemView.findViewById<CardView>(R.id.card_view)!!
        val homeworkListView = helper.itemView.findViewById<RecyclerView>(R.id.workathon_card_list_view)!!
        val homeworkStatsMapping = workathonInfo.homeworkStatsMapping

        val homeworks = when(filterMode) {
            "focusable" -> {
                // Kept while the deadline is still ahead, or afterwards while fewer papers are
                // confirmed than there are workathoners, with a missing stat counting as 0
                // confirmed; e.g. deadline passed, 30 workathoners, 28 confirmed keeps it, 30
                // confirmed drops it.
                workathon.homeworks.filter { homework ->
                    val stat = homeworkStatsMapping[homework.id]
                    workathon.deadlineAt.after(Date()) || (stat?.confirmedHomeworkPapersCount ?: 0) < workathon.workathonersCount
                }
            }

            "unconfirmed" -> {
                // Kept only when a stat exists and finished papers outnumber confirmed ones, e.g.
                // 12 finished and 10 confirmed; homeworks with no stat are dropped.
                workathon.homeworks.filter { homework ->
                    val stat = homeworkStatsMapping[homework.id]
                    stat != null && stat.finishedHomeworkPapersCount > stat.confirmedHomeworkPapersCount
                }
            }

            else -> {
                workathon.homeworks
            }
        }

        // A new adapter and layout manager are set on every bind because the nested RecyclerView
        // is reused across rows.
        val homeworkListAdapter = HomeworkListAdapter(homeworks, workathon, homeworkStatsMapping, filterMode)
        homeworkListView.adapter = homeworkListAdapter
        homeworkListView.layoutManager = LinearLayoutManager(activity)
        // position comes from the inner adapter, so the clicked homework is taken from the
        // filtered list, not from workathon.homeworks.
        homeworkListAdapter.setOnItemClickListener { _, _, position ->
            val homework = homeworkListAdapter.getItem(position) as Courseware?
            onClickChildItem(workathon, homework!!)
        }

        // cardElevation exists only from Lollipop on; 6 dip is converted to pixels with the context
        // before use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cardView.cardElevation = context.dip(6).toFloat()
        }
    }

    /**
     * The day of month is always shown and the year only for other years; in the current year, a
     * date in the current week shows the short Chinese weekday name where the month name would
     * otherwise go.
     */
    private fun bindDate(helper: BaseViewHolder, workathon: Workathon) {
        val dateTime = DateTime(workathon.publishedAt)
        val dateLayoutView = helper.itemView.findViewById<LinearLayout>(R.id.date_layout)!!
        val dividerView = helper.itemView.findViewById<View>(R.id.divider_view)!!
        val paddingView = helper.itemView.findViewById<View>(R.id.padding_view)!!
        val dateYearTextView = helper.itemView.findViewById<TextView>(R.id.date_year_text_view)!!
        val dateMonthTextView = helper.itemView.findViewById<TextView>(R.id.date_mouth_text_view)!!
        val dateTextView = helper.itemView.findViewById<TextView>(R.id.date_text_view)!!

        dateTextView.text = dateTime.dayOfMonth.toString()
        if (dateTime.year == DateTime.now().year) {
            dateYearTextView.visibility = View.GONE
            // Only week numbers are compared here; the same-year check above keeps weeks from
            // other years from matching.
            if (dateTime.weekOfWeekyear() == DateTime.now().weekOfWeekyear()) {
                dateMonthTextView.text = dateTime.dayOfWeek().getAsShortText(Locale.CHINESE)
            } else {
                dateMonthTextView.text = dateTime.monthOfYear().getAsText(Locale.CHINESE)
            }
        } else {
            dateYearTextView.visibility = View.VISIBLE
            dateYearTextView.text = dateTime.year.toString()
            dateMonthTextView.text = dateTime.monthOfYear().getAsText(Locale.CHINESE)
        }

        // Row 0 always shows its date with top padding and no divider; later rows hide the padding
        // and check the previous row to decide whether a new date group starts.
        val layoutPosition = helper.layoutPosition
        if (layoutPosition == 0) {
            dateLayoutView.visibility = View.VISIBLE
            dividerView.visibility = View.GONE
            paddingView.visibility = View.VISIBLE
        } else {
            val lastWorkathonRow = getItem(layoutPosition - 1)!!
            val lastPublishDateTimeYMD = DateFormatUtils.formatDate(
                lastWorkathonRow.workathon.publishedAt,
                DateFormatUtils.datePattern
            )
            val publishDateTimeYMD = DateFormatUtils.formatDate(
                workathon.publishedAt,
                DateFormatUtils.datePattern
            )
            // The strings formatted with DateFormatUtils.datePattern are compared, so rows group
            // by whatever fields that pattern holds; on a match the date is INVISIBLE rather than
            // GONE, so the column keeps its width.
            val flag = lastPublishDateTimeYMD == publishDateTimeYMD
            if (flag) {
                dateLayoutView.visibility = View.INVISIBLE
                dividerView.visibility = View.GONE
            } else {
                dateLayoutView.visibility = View.VISIBLE
                dividerView.visibility = View.VISIBLE
            }

            paddingView.visibility = View.GONE
        }
    }

    private fun bindRemark(helper: BaseViewHolder, workathon: Workathon) {
        val remark = workathon.remark
        val remarkTextView = helper.itemView.findViewById<TextView>(R.id.workathon_card_remark)!!
        val remarkLinearLayout = helper.itemView.findViewById<LinearLayout>(R.id.workathon_card_remark_linear)!!
        // A null or empty remark hides the whole remark row; visibility is set in both branches
        // because a recycled card may have been left in either state.
        if (remark == null || remark.isEmpty()) {
            remarkLinearLayout.visibility = View.GONE
        } else {
            val sb = StringBuilder()
            sb.append("(备注)").append("  ").append(remark)
            remarkTextView.text = sb.toString()
            remarkLinearLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Holds the workathon and its row so the nested consumers can act once the dialog and the
     * request finish; as an inner class it reaches the adapter's activity and data.
     */
    private inner class RemoveMenuListener(private val workathon: Workathon, val workathonInfo: WorkathonRow) : PopupMenu.OnMenuItemClickListener {

        override fun onMenuItemClick(item: MenuItem): Boolean {
            if (item.itemId == R.id.remove) {
                val dialog = activity.confirmDialog("提示", "请确认是否要将作业删除", "确认", "取消")
                // Any value reaching the first consumer starts removal, and its Int is not
                // inspected; failures of the dialog go to RemoveErrorConsumer.
                dialog.subscribe(ConfirmRemoveConsumer(), RemoveErrorConsumer())
            }
            // true is returned for every item, including ones other than remove.
            return true
        }

        private inner class ConfirmRemoveConsumer : Consumer<Int> {

            @Throws(Exception::class)
            override fun accept(integer: Int) {
                // Exams are refused with an alert before any request is sent.
                if (workathon.isExam()) {
                    activity.alertDialog("无法删除带考试编号的作业")
                    return
                }
                val observable = activity.request(WorkathonArchiveRequest().apply {
                    setEndpoint()
                    setWorkathonId(workathon.id)
                }).observeOn(AndroidSchedulers.mainThread())
                observable.subscribe(RemoveSuccessConsumer(), Consumer<Throwable> { activity.showError(it) })
            }

            private inner class RemoveSuccessConsumer : Consumer<String> {

                @Throws(Exception::class)
                override fun accept(s: String) {
                    deleteHomeworks(this@RemoveMenuListener.workathon)
                    // The index is read before removal, since indexOf returns -1 once the row is
                    // gone.
                    val position = data.indexOf(this@RemoveMenuListener.workathonInfo)
                    data.remove(this@RemoveMenuListener.workathonInfo)
                    notifyItemRemoved(position)
                    // A full refresh follows because each row's date header depends on the row
                    // above it, which changes after a removal.
                    notifyDataSetChanged()
                }
            }
        }

        private inner class RemoveErrorConsumer : Consumer<Throwable> {

            @Throws(Exception::class)
            override fun accept(throwable: Throwable) {
                // Errors that CountdownTimer.isCancellation matches are dropped silently; all
                // others are shown to the user.
                if (!CountdownTimer.isCancellation(throwable)) {
                    activity.showError(throwable)
                }
            }
        }
    }

    /**
     * Only sends one analytics event per homework, carrying the workathon, class and schoolbook;
     * no data is removed here.
     */
    fun deleteHomeworks(workathon: Workathon) {
        for (homework in workathon.homeworks) {
            activity.mixpanel.trackEvent("老师删除作业项", workathon, homework, workathon.clazz, homework.schoolbook)
        }
    }

    /**
     * Builds a new menu and a new RemoveMenuListener on each tap, tied to the row passed in, and
     * attaches the listener after show(), which is before any item can be clicked.
     */
    fun showPopupMenu(view: View, workathonInfo: WorkathonRow) {
        // View当前PopupMenu显示的相对View的位置
        val popupMenu = PopupMenu(activity,view)
        // menu布局
        popupMenu.menuInflater.inflate(R.menu.remove_menu, popupMenu.menu)
        popupMenu.show()
        val workathon = workathonInfo.workathon
        popupMenu.setOnMenuItemClickListener(RemoveMenuListener(workathon, workathonInfo))
    }
}
