package com.ll100.leaf.ui.teacher_cart

import android.content.Intent
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.QuestionBoxRequest
import com.ll100.leaf.model2.QuestionInterpretation
import com.ll100.leaf.model2.TaggedPaper
import io.reactivex.Observable

@c.l.a.a_2(R.layout.fragment_cart_from_textbook)
class CartFromTextbookFragment : TeacherCartAddFragment() {
	val filterLayout: RelativeLayout by e.a_2.h(this, R.id.filter_layout)
	val filterTextView: TextView by e.a_2.h(this, R.id.filter_text)

	override fun loadQuestions(questionBase: QuestionInterpretation?): Observable<List<QuestionInterpretation>> {
		// With no courseware chosen there is nothing to query, so the list stays empty instead of
		// asking the server for the whole schoolbook.
		if (cartPaper == null) return Observable.just(listOf())

		return baseActivity().request(QuestionBoxRequest().apply {
			setPath()
			withSchoolbookId(schoolbook.id)
			withPrimaryOnly(true)
			withLimit(pageSize)
			// Paging cursor: null on the first load, otherwise the rowId of the last question
			// already shown.
			withBeforeRowId(questionBase?.rowId)
			withCourseware(cartPaper)
		})
	}

	override fun refreshData() {
		super.refreshData()

		// Shows a prompt until a courseware has been picked.
		filterTextView.text = if (cartPaper == null) "选择辅导书" else cartPaper!!.name
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
		// A cancelled picker returns no intent, so the current courseware is kept unchanged.
		val data = intent ?: return

		cartPaper = data.getSerializableExtra("courseware") as? TaggedPaper
		refreshData()
	}

	@Throws(AccountInvalidException::class)
	override fun onViewCreated2() {
		super.onViewCreated2()

		filterLayout.setOnClickListener {
			// The current courseware is passed along so the picker can mark it as selected.
			val intent = org.jetbrains.anko.d.AnkoInternals.createIntent(baseActivity(), TextbookSelectActivity::class.java, arrayOf("schoolbook" to schoolbook, "courseware" to cartPaper))
			startActivityForResult(intent, 0)
		}
	}

	companion object {
		fun newInstance(schoolbook: Schoolbook): CartFromTextbookFragment {
			val fragment = CartFromTextbookFragment()
			fragment.arguments = androidx.core.os.bundleOf("schoolbook" to schoolbook)
			return fragment
		}
	}
}
