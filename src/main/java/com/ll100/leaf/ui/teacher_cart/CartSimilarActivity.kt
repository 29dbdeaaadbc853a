/*
 * A screen that requests questions similar to a given question within one schoolbook and lists
 * them, leaving out questions the caller already has. onSessionReady reads the question box,
 * schoolbook and excluded boxes from the intent extras into fields. It then posts the first
 * refresh, and onRefresh builds the request from those fields. Because the fields are lateinit,
 * onRefresh must not run before onSessionReady has filled them. Each refresh replaces the adapter,
 * and an empty result gets an empty-state view.
 */
package com.ll100.leaf.ui.teacher_cart

import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.SimilarQuestionsRequest
import com.ll100.leaf.model2.Question
import com.ll100.leaf.model2.QuestionInterpretation as QuestionBox
import com.ll100.leaf.model.Schoolbook
import app.metadata.Version

@Version(R.layout.activity_similar_cart)
class CartSimilarActivity : AccountActivity(), androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set from the "questionBox" extra. onRefresh takes the question to match from here.
     */
    lateinit var questionBox: QuestionBox

    lateinit var question: Question

    lateinit var schoolbook: Schoolbook

    val recyclerView by lazy {
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerview)!!
    }

    /**
     * Boxes whose question ids are excluded from the similar-question results.
     */
    private var otherQuestionBoxes: List<QuestionBox> = mutableListOf()

    val swipeRefreshLayout by lazy {
        findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!
    }

    override fun onRefresh() {
        var request = SimilarQuestionsRequest()
        request.setPath()
        request.withQuestion(questionBox.question)
        request.withSchoolbookId(schoolbook.id)
        // Exclusion ids come from the question inside each box. For example, boxes holding
        // questions 10 and 12 give withoutIds([10, 12]).
        var ids = otherQuestionBoxes.map { it.question.id }.toMutableList()
        request.withoutIds(ids)
        request(request)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({
                    // The adapter receives the results, this activity and the id of the source
                    // question.
                    val adapter = SimilarQuestionAdapter(it, this, this.question.id)
                    if (it.isEmpty()){
                        // The parent is passed only to resolve layout params. attachToRoot is
                        // false because the adapter, not the parent, places the empty view.
                        val view = layoutInflater.inflate(R.layout.similar_empty_view, recyclerView.parent as ViewGroup, false)
                        adapter.setEmptyView(view)
                    }
                    recyclerView.adapter = adapter
                    adapter.notifyDataSetChanged()
                }, {
                    showError(it)
                })
    }

    companion object {
        /**
         * Private, so other code reads it only through getRequestCode.
         */
        private var requestCode = 121

        fun getRequestCode(): Int {
            return requestCode
        }
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setStatusBarColor(Color.WHITE)
        setToolbarTitle("相似习题")

        // Fails if the screen is started without extras. The three keys read below must hold
        // values of the cast types.
        val extras = intent.extras!!
        questionBox = extras.getSerializable("questionBox") as QuestionBox
        schoolbook = extras.getSerializable("schoolbook") as Schoolbook
        otherQuestionBoxes = extras.getSerializable("otherQuestionBoxes") as List<QuestionBox>
        // Caches the box's question so the adapter gets the same question id that the request
        // matched.
        question = questionBox.question

        // The layout manager is set once here. onRefresh only swaps adapters.
        recyclerView.layoutManager = LinearLayoutManager(this)
        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.post(Runnable {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        })

    }
}
