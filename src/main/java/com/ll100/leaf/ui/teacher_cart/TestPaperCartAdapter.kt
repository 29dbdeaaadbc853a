/*
 * Shows a list of test papers and handles the actions on each: opening a paper, deleting it,
 * toggling whether it is shared, and assigning it to classes. Each network call goes through
 * userBaseActivity.request, is observed on the main thread and runs under the activity's progress
 * dialog. Failures go to showError. Opening a paper zips two token-based requests, builds an
 * answer sheet from the question entries and starts the paper page with all three. Delete and
 * share first ask for confirmation through showConfirmDialog, which uses this package's two dialog
 * listeners.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.AlertDialog
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperBundle
import com.ll100.leaf.model.QuestionDetailIndex
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.model.User
import com.ll100.leaf.request.TeacherInterpretationRequest
import com.ll100.leaf.request.TestPaperDeleteRequest
import com.ll100.leaf.request.TestPaperInfoRequest
import com.ll100.leaf.request.TestPaperUpdateRequest
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import com.ll100.leaf.utils.DateFormatUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity
import java.io.Serializable

internal class TestPaperCartAdapter(testPapers: List<Paper>, val userBaseActivity: AccountActivity, private val account: User, val teachership: Teachership) : BaseQuickAdapter<Paper, BaseViewHolder>(R.layout.cart_testpaper_list_item, testPapers) {
    /**
     * The popup is anchored to the tapped view. The share item's title is rebuilt from
     * testPaper.shared each time the menu opens.
     */
    fun showMoreMenu(it: View, testPaper: Paper) {
        val popupMenu = PopupMenu(mContext, it)
        popupMenu.menuInflater.inflate(R.menu.cart_more_event_owner, popupMenu.menu)
        val menu = popupMenu.menu.findItem(R.id.cart_public)
        if (testPaper.shared) {
            menu.title = "取消公开组题"
        } else {
            menu.title = "公开组题"
        }

        // Only the creator may publish or remove the test paper
        if (account.userId != testPaper.creatorId) {
            val popItem2 = popupMenu.menu.findItem(R.id.cart_public)
            popItem2.isVisible = false
            val popItem1 = popupMenu.menu.findItem(R.id.cart_remove)
            popItem1.isVisible = false
        }

        popupMenu.show()
        // The listener is attached after show(), which is enough because items are only clicked
        // later by the user.
        popupMenu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item: MenuItem ->
            if (item.itemId == R.id.cart_remove) {
                showConfirmDialog("是否删除组题") {
                    userBaseActivity.showProgressDialog("正在删除, 请稍后...")
                    val req = TestPaperDeleteRequest()
                    req.setPath()
                    req.setTestPaper(testPaper)
                    // On success the only action is CartRefreshNotifier posting its event; this
                    // adapter does not remove the row itself. doFinally dismisses the progress
                    // dialog after success or error.
                    userBaseActivity.request(req)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally {
                                userBaseActivity.dismissDialog()
                            }.subscribe(CartRefreshNotifier, Consumer<Throwable> {
                                userBaseActivity.showError(it)
                            })
                }
            } else if (item.itemId == R.id.cart_public) {
                showConfirmDialog(if (testPaper.shared) "是否取消公开组题" else "是否公开组题") {
                    userBaseActivity.showProgressDialog("正在处理, 请稍后...")
                    val req = TestPaperUpdateRequest()
                    req.setPath()
                    req.setTestPaper(testPaper)
                    // Asks for the opposite of the current flag. For example, a shared paper is
                    // sent false.
                    req.setShared(!testPaper.shared)
                    userBaseActivity.request(req)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally {
                                userBaseActivity.dismissDialog()
                            }.subscribe(Consumer<Paper> { res -> testPaper.shared = res.shared }, Consumer<Throwable> {
                                userBaseActivity.showError(it)
                            })
                }
            } else if (item.itemId == R.id.cart_publish) {
                val coursewareEntries = arrayListOf(CoursewareEntry(testPaper, null, testPaper.suggestedSchoolbookId, null))
                // The paper is sent as a one-item ArrayList, so the class picker receives the same
                // extra type it expects for several coursewares.
                userBaseActivity.startActivity<ClazzListActivity>("choseCoursewares" to coursewareEntries as Serializable, "subjectId" to teachership.subjectId)
            }
            // Returning true marks every click as handled, including items that match no branch.
            true
        })
    }

    /**
     * The dialog can't be dismissed by back or outside taps, so only the two buttons close it. The
     * action runs only on the positive button; the negative one just closes the dialog.
     */
    fun showConfirmDialog(title: String, action: () -> Unit) {
        val builder = AlertDialog.Builder(userBaseActivity)
        builder.setCancelable(false)
        builder.setMessage(title)
        builder.setPositiveButton("确定", ConfirmDialogClickListener(action))
        builder.setNegativeButton("取消", CancelDialogClickListener)
        builder.show()
    }

    /**
     * Binds one paper's fields and sets up its two click paths: the more icon opens the menu, and
     * the row opens the paper.
     */
    override fun convert(holder: BaseViewHolder, testPaper: Paper) {
        val itemView = holder.itemView
        val titleTextView = itemView.findViewById<TextView>(R.id.title)!!
        titleTextView.text = testPaper.name
        val publisherNameTextView = itemView.findViewById<TextView>(R.id.publisher_name)!!
        publisherNameTextView.text = "组卷人: " + testPaper.creatorName
        val gradeNameTextView = itemView.findViewById<TextView>(R.id.testpaper_grade_name)!!
        // A null grouping shows as 未知.
        gradeNameTextView.text = testPaper.grouping ?: "未知"
        val countTextView = itemView.findViewById<TextView>(R.id.publisher_count)!!
        // For example, 10 questions worth 100 points in total show as 10题 (100分).
        countTextView.text = testPaper.questionsCount.toString() + "题" + " (${testPaper.totalScore}分)"
        val timeTextView = itemView.findViewById<TextView>(R.id.publisher_time)!!
        timeTextView.text = "创建时间: " + DateFormatUtils.formatDate(testPaper.createdAt, DateFormatUtils.datePattern)
        val moreAction = itemView.findViewById<ImageView>(R.id.more_event)!!
        moreAction.setOnClickListener { view -> showMoreMenu(view, testPaper) }
        itemView.setOnClickListener {
            userBaseActivity.showProgressDialog("正在加载数据")
            // zip waits for both requests and combines their first results into one value. If
            // either request fails, the combiner never runs and the error reaches showError.
            Observable.zip(fetchPaperDetail(testPaper), fetchTestPaperInfo(testPaper), BiFunction<QuestionDetailIndex, PaperBundle, Any> { interpretation, testPaperInfo ->
                val sheet = HomeworkRecord()
                val plainCatalog = testPaperInfo.buildQuestionRepo()
                // Only question entries contribute, in entry order. For example, two entries with
                // 3 and 1 inputs give the sheet 4 AnswerInputs. A null questionId is looked up as
                // -1. A lookup that finds nothing throws at the !!, which fails the zip.
                testPaperInfo.testPaperEntries.filter { entry -> entry.isQuestion }
                        .forEach { entry ->
                            val question = plainCatalog.idIndex.getLast(entry.questionId ?: -1L)!!
                            sheet.answerInputs.addAll(question.inputs.map {
                                AnswerInput(it)
                            })
                        }
                userBaseActivity.startActivity<TestPaperPageActivity>("answerSheet" to sheet,
                        "testPaperInfo" to testPaperInfo,
                        "interpretation" to interpretation)
                ""
            })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<Any> { userBaseActivity.dismissDialog() }, Consumer<Throwable> { e ->
                        userBaseActivity.showError(e)
                    })
        }
    }

    /**
     * Builds the interpretation request for the paper's token. The returned observable is
     * subscribed only when zip subscribes to it.
     */
    private fun fetchPaperDetail(testPaper: Paper): Observable<QuestionDetailIndex> {
        val req = TeacherInterpretationRequest()
        req.setInterpretationPath()
        req.setToken(testPaper.token)
        return userBaseActivity.request(req)
    }

    /**
     * Builds the paper-info request for the same token. It is the second source of the zip in
     * convert.
     */
    fun fetchTestPaperInfo(testPaper: Paper): Observable<PaperBundle> {
        val req = TestPaperInfoRequest()
        req.setPath()
        req.setToken(testPaper.token)
        return userBaseActivity.request(req)
    }
}
