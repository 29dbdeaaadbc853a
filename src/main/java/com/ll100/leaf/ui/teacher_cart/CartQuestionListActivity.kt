/*
 * Shows the teacher's question cart for the account's primary teachership, where questions can be
 * reordered by dragging, published or cleared. One Rx chain runs three requests in sequence: the
 * teachership's schoolbook, then the questions whose ids are stored in the session, then the
 * exercises for those questions' suite ids. On the main thread it builds the adapter and wires the
 * buttons. The fields schoolbook, cartQuestions and suites carry results between steps, and
 * setupAdapter reads them. A CartQuestionChangedEvent reruns the whole chain, and the schoolbook
 * picker's result only relabels and stores the schoolbook.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.metadata.Version
import viewbinding.bindView
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.QuestionBoxRequest
import com.ll100.leaf.client.SuiteBoxRequest
import com.ll100.leaf.model2.Exercise
import com.ll100.leaf.model2.QuestionInterpretation
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.utils.EventBusHelper
import com.ll100.leaf.model.PersonalPurchaseTracker
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.request.TeachershipSchoolbookRequest2
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.chad.library.adapter.base.listener.OnItemDragListener

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor

@Version(R.layout.activity_cart_question_list)
class CartQuestionListActivity : AccountActivity() {

    /**
     * Taken from the account's primary school and passed unchanged to the create dialog.
     */
    var school: PersonalPurchaseTracker? = null
    var teachership: Teachership? = null
    var schoolbook: Schoolbook? = null
    var adapter: CartQuestionBoxAdapter? = null
    /**
     * This same list is handed to the adapter, so clearCart empties it in place and the adapter
     * then shows nothing.
     */
    var cartQuestions: MutableList<QuestionInterpretation> = mutableListOf()
    var suites: List<Exercise> = mutableListOf()
    /**
     * Kept so that a reload can detach the previous helper before attaching a new one, leaving one
     * drag handler on the list.
     */
    private var attachedTouchHelper: ItemTouchHelper? = null

    val schoolbookTextView: TextView by bindView(R.id.filter_schoolbook_text)

    val schoolbookLayout: RelativeLayout by bindView(R.id.schoolbook_select_section)

    val recyclerView: RecyclerView by bindView(R.id.recyclerview)

    val amountTextView: TextView by bindView(R.id.cart_amount_text)

    val cartCreateButton: Button by bindView(R.id.cart_question_publish)

    val handleAllTextView: TextView by bindView(R.id.cart_handle_all)

    val dividerView: View by bindView(R.id.divider_view)

    /**
     * Request code 0; onActivityResult reads a "schoolbook" extra on RESULT_OK and does not check
     * the request code.
     */
    private fun openSchoolbook() {
        startActivityForResult(intentFor<SchoolbookV3Activity>("schoolbook" to schoolbook, "subjectId" to schoolbook?.subjectId), 0)
    }

    /**
     * A missing or empty id set yields an empty list without any network call.
     */
    private fun loadCartQuestions(): Observable<out MutableList<QuestionInterpretation>> {
        return userSession.selectedCartQuestionIds.get()?.let {
            if (it.isNotEmpty()) {
                QuestionBoxRequest().run {
                    setPath()
                    withQuestionIds(it)
                    request(this)
                }
            } else {
                Observable.just(mutableListOf<QuestionInterpretation>())
            }
        } ?: Observable.just(mutableListOf<QuestionInterpretation>())
    }

    /**
     * Requires a non-null teachership. Each step waits for the previous response, and an error at
     * any step skips the rest and goes to showError.
     */
    private fun loadSchoolbookAndQuestions() {
        TeachershipSchoolbookRequest2().run {
            prepare()
            setTeachershipId(teachership!!.id)
            request(this)
        }.flatMap<MutableList<QuestionInterpretation>> { schoolbookResponse ->
            schoolbook = schoolbookResponse
            // The picker is enabled only once a schoolbook exists to pass to it.
            this.schoolbookLayout.isEnabled = true
            loadCartQuestions()
        }.flatMap<List<Exercise>> {
            cartQuestions = it
            // Questions without a suite id are dropped, and duplicates are kept: suite ids 5,
            // null, 5 become [5, 5]. The suite request is skipped only when every id is null.
            val cartQuestionSuiteIds = cartQuestions.map { it.question.suiteId }.filterNotNull()
            if (cartQuestionSuiteIds.isNotEmpty()) {
                loadSuites(cartQuestionSuiteIds)
            } else {
                Observable.just(mutableListOf<Exercise>())
            }
        }.observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    dismissDialog()
                }
                .subscribe({ suites ->
                    applySchoolbook(schoolbook!!)
                    this.suites = suites
                    setupAdapter()
                    // Every reload sets these listeners again, replacing the earlier ones.
                    setMenuAction("增加习题") {
                        startActivity(intentFor<CartAddListActivity>("schoolbook" to this.schoolbook))
                    }
                    cartCreateButton.setOnClickListener {
                        if (!isCartEmpty()) {
                            // Sends the adapter's list, in the order the adapter holds, rather
                            // than the field.
                            val questionBoxes = adapter?.data
                            startActivityForResult(intentFor<CartCreateDialog>(
                                    "school" to school,
                                    "schoolbook" to schoolbook,
                                    "teachership" to teachership,
                                    "questionBoxes" to questionBoxes), 0)
                        }
                    }
                    handleAllTextView.setOnClickListener {
                        if (!isCartEmpty()) {
                            // The dialog cannot be dismissed by tapping outside it, and only the
                            // positive button clears the cart.
                            val builder = AlertDialog.Builder(this@CartQuestionListActivity)
                            builder.setCancelable(false)
                            builder.setTitle("是否删除")
                            builder.setMessage("您将删除列表中的所有题目")
                            builder.setPositiveButton("确定", DialogInterface.OnClickListener { di: DialogInterface?, i: Int ->
                                clearCart()
                            })
                            builder.setNegativeButton("取消", CartNoOpDialogListener)
                            builder.show()
                        }
                    }
                }, { error ->
                    showError(error)
                })
    }

    private fun loadSuites(ids: List<Long>): Observable<out List<Exercise>> {
        return SuiteBoxRequest().run {
            setSuiteBoxesPath()
            addSuiteIds(ids)
            request(this)
        }
    }

    /**
     * Called after each load and after each picker result. It does not reload questions for the
     * new schoolbook. It only stores the schoolbook, relabels the view and wires the picker.
     */
    private fun applySchoolbook(schoolbook: Schoolbook) {
        //上次使用课程
        userSession.selectedSchoolbookIds.put2( "DEFAULT", schoolbook.id )
        //班级使用课程
        userSession.selectedSchoolbookIds.put2( teachership!!.toCacheKey(), schoolbook.id )
        this.schoolbook = schoolbook
        schoolbookLayout.setOnClickListener {
            openSchoolbook()
        }
        schoolbookTextView.text = schoolbook.fullname
    }

    /**
     * Popping the stored ids keeps a later reload from bringing the questions back. The posted
     * event lets other screens refresh their cart state.
     */
    private fun clearCart() {
        userSession.selectedCartQuestionIds.pop()
        EventBus.getDefault().post(CartRefreshEvent())
        cartQuestions.clear()
        adapter?.notifyDataSetChanged()
        amountTextView.text = "共0题"
    }

    /**
     * Also shows a message when the list is empty, so callers use it as a guard before acting.
     */
    fun isCartEmpty(): Boolean {
        val questions = (adapter?.data ?: mutableListOf())
        if (questions.isEmpty()) {
            showMessage("没有题目可供操作")
            return true
        }
        return false
    }

    /**
     * Builds a new adapter on each call from the current fields. The empty view is set only if the
     * list is empty when the adapter is built.
     */
    fun setupAdapter() {
        adapter = CartQuestionBoxAdapter(cartQuestions, this@CartQuestionListActivity, schoolbook, suites)

        if (cartQuestions.isEmpty()) {
            val empty = layoutInflater.inflate(R.layout.sh_empty_view, recyclerView.parent as ViewGroup, false)
            adapter?.setEmptyView(empty)
        }

        val animationAdapter = ItemDragAndSwipeCallback(adapter)
        val itemTouchHelper = ItemTouchHelper(animationAdapter)
        adapter?.enableDragItem(itemTouchHelper)
        adapter?.setOnItemDragListener(object : OnItemDragListener {
            override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder?, pos: Int) {

            }
            override fun onItemDragMoving(source: RecyclerView.ViewHolder?, sourceLoc: Int, target: RecyclerView.ViewHolder?, targetLoc: Int) {

            }
            override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
                // After a drop, every row from 0 to the list size is rebound, not only the two
                // rows that moved.
                adapter?.notifyItemRangeChanged(0, cartQuestions.size)
            }
        })
        // Detaching with null drops the helper left from an earlier load before the new one
        // attaches.
        attachedTouchHelper?.attachToRecyclerView(null)
        itemTouchHelper.attachToRecyclerView(recyclerView)
        attachedTouchHelper = itemTouchHelper
        recyclerView.adapter = adapter
        // Shows the count as loaded; clearCart later sets it to zero directly.
        amountTextView.text = "共${cartQuestions.size}题"
    }

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        setToolbarTitle("组题袋")
        EventBusHelper.instance.registerSubscriber(this)

        recyclerView.layoutManager = LinearLayoutManager(this)

        // Assumes the account has teacher data; the !! throws if it is null.
        school = requireAccount().teacherExtra!!.primarySchool
        teachership = requireAccount().teacherExtra!!.primaryTeachership

        if (teachership != null) {
            loadSchoolbookAndQuestions()
        } else {
            showMessage("您尚未加入班级")
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is true once content lies above the viewport, so the
                // divider shows only when the list is scrolled away from the top.
                val scrollUp = recyclerView.canScrollVertically(-1)
                dividerView.visibility = if (scrollUp) View.VISIBLE else View.INVISIBLE
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            applySchoolbook(data!!.getSerializableExtra("schoolbook") as Schoolbook)
        }
        // A child that returns finishRequestCode as its result makes this screen pass
        // finishResultCode to its own caller and close.
        if (resultCode == finishRequestCode) {
            setResult(finishResultCode)
            finish()
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    @Throws(AccountInvalidException::class)
    fun onEventMainThread(questionChanged: CartQuestionChangedEvent) {
        teachership = requireAccount().teacherExtra!!.primaryTeachership

        if (teachership != null) {
            loadSchoolbookAndQuestions()
        } else {
            showMessage("您尚未加入班级")
        }
    }

    /**
     * The request code is compared against result codes from children, and the result code is
     * returned to this screen's caller.
     */
    companion object {
        val finishRequestCode = 102
        val finishResultCode = 103
    }
}
