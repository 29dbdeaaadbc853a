/*
 * Shows a schoolbook's questions filtered by one chosen courseware, loaded page by page. Tapping
 * the filter row opens TextbookSelectActivity, whose "courseware" result is stored in catalog.
 * refreshData is then called, and it updates the filter label. Until a courseware is set,
 * requestQuestionBoxes returns an empty list.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.Intent
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.QuestionBoxRequest
import com.ll100.leaf.model2.QuestionInterpretation
import com.ll100.leaf.model2.Courseware
import io.reactivex.Observable
import viewbinding.bindView
import app.metadata.Version

@Version(R.layout.fragment_cart_from_textbook)
class CartFromTextbookFragment : TeacherCartAddFragment() {
	val filterLayout: RelativeLayout by bindView(R.id.filter_layout)
	val filterTextView: TextView by bindView(R.id.filter_text)

	override fun requestQuestionBoxes(questionBase: QuestionInterpretation?): Observable<out List<QuestionInterpretation>> {
		// With no courseware chosen, this emits one empty list and sends no request.
		if (catalog == null) return Observable.just(listOf())

		return baseActivity().request(QuestionBoxRequest().apply {
			setPath()
			withSchoolbookId(schoolbook.id)
			withPrimaryOnly(true)
			withLimit(pageSize)
			// questionBase is null for the first page; otherwise its rowId bounds the next page.
			withBeforeRowId(questionBase?.rowId)
			withCourseware(catalog)
		})
	}

	override fun refreshData() {
		super.refreshData()

		// Shows the placeholder text until a courseware has been chosen.
		filterTextView.text = if (catalog == null) "选择辅导书" else catalog!!.name
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
		// A null intent leaves catalog unchanged. requestCode and resultCode are not checked, so
		// any returned intent replaces catalog, and a missing or non-Courseware extra sets it to
		// null.
		val data = intent ?: return

		catalog = data.getSerializableExtra("courseware") as? Courseware
		refreshData()
	}

	@Throws(AccountInvalidException::class)
	override fun onViewReady() {
		super.onViewReady()

		filterLayout.setOnClickListener {
			// Sends the schoolbook and the current catalog as extras; the choice comes back in
			// onActivityResult.
			val intent = org.jetbrains.anko.internals.AnkoInternals.createIntent(baseActivity(), TextbookSelectActivity::class.java, arrayOf("schoolbook" to schoolbook, "courseware" to catalog))
			startActivityForResult(intent, 0)
		}
	}

	companion object {
		fun newInstance(schoolbook: Schoolbook): CartFromTextbookFragment {
			val fragment = CartFromTextbookFragment()
			// The schoolbook travels in the arguments under the "schoolbook" key.
			fragment.arguments = androidx.core.os.bundleOf("schoolbook" to schoolbook)
			return fragment
		}
	}
}
