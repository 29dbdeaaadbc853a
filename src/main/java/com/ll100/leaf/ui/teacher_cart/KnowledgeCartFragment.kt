/*
 * Shows a teacher-cart list of questions filtered by knowledge points, on top of the base
 * fragment's paged loading. The paged request carries the schoolbook and the selected knowledges.
 * Tapping the filter opens KnowledgeSelectActivity with the current selection, and its result
 * replaces that selection and reloads from the first page.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.Intent
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import com.ll100.bang_talk.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.QuestionBoxRequest
import com.ll100.leaf.model2.QuestionInterpretation
import com.ll100.leaf.model.KnowledgePoint
import com.ll100.leaf.model.Schoolbook
import io.reactivex.Observable
import org.jetbrains.anko.intentFor
import viewbinding.bindView
import app.metadata.Version

@Version(R.layout.fragment_cart_from_knowledge)
class KnowledgeCartFragment : TeacherCartAddFragment() {

    val filterLayout: RelativeLayout by bindView(R.id.filter_layout)

    val filterTextView: TextView by bindView(R.id.filter_text)

    override fun requestQuestionBoxes(lastInterpretation: QuestionInterpretation?): Observable<out List<QuestionInterpretation>> {
        // With no knowledge point selected, no request is sent; the empty page is shorter than
        // pageSize, so the base class ends paging.
        if (knowledges.isEmpty()) {
            return Observable.just(listOf())
        }

        val request = QuestionBoxRequest().also {
            it.setPath()
            it.withSchoolbookId(schoolbook.id)
            it.withPrimaryOnly(true)
            it.withLimit(pageSize)
            // A null lastInterpretation, as on a refresh, fetches the first page; otherwise only
            // rows before the last loaded one.
            it.withBeforeRowId(lastInterpretation?.rowId)
            it.withKnowledges(knowledges)
        }


        return baseActivity().request(request)
    }

    override fun refreshData() {
        super.refreshData()

        // For example, points A and B show "A, B"; an empty selection shows the prompt.
        filterTextView.text =  knowledges.joinToString(", ") { it.name }.ifEmpty { "选择知识点" }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result without data changes nothing and does not reload.
        if (data == null) {
            return
        }

        val serializableExtra = data.getSerializableExtra("knowledges")
        // Data without the extra keeps the old selection but still reloads.
        if (serializableExtra != null) {
            knowledges = serializableExtra as MutableList<KnowledgePoint>
        }

        refreshData()
    }

    @Throws(AccountInvalidException::class)
    override fun onViewReady() {
        super.onViewReady()

        filterLayout.setOnClickListener {
            val intent = baseActivity().intentFor<KnowledgeSelectActivity>("schoolbook" to schoolbook, "knowledges" to knowledges)
            startActivityForResult(intent, 0)
        }
    }

    companion object {
        fun newInstance(schoolbook: Schoolbook): KnowledgeCartFragment {
            return KnowledgeCartFragment().apply {
                arguments = bundleOf("schoolbook" to schoolbook)
            }
        }
    }
}
