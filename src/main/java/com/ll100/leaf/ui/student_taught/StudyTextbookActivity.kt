/*
 * Shows a textbook passed in the launching intent and opens a chosen courseware in the activity
 * for its kind. onSessionReady reads the "textbook" and "schoolbook" extras into the lateinit
 * fields and then calls showTextbook to fill the header and the toolbar title. Both fields must be
 * set before showTextbook or openCourseware runs. openCourseware puts the schoolbook and the
 * courseware into a fresh bucket, and the bucket's key pairs become the extras of the started
 * intent.
 */
package com.ll100.leaf.ui.student_taught

import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareProgress
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import viewbinding.bindView
import org.jetbrains.anko.intentFor

open class StudyTextbookActivity : AccountActivity() {
	override fun onSessionReady(savedInstanceState: Bundle?) {
		// Each `as` cast throws if its extra is missing or holds another type.
		textbook = this.intent.getSerializableExtra("textbook") as Textbook
		schoolbook3 = this.intent.getSerializableExtra("schoolbook") as Schoolbook
		showTextbook()
	}

	lateinit var textbook: Textbook
	lateinit var schoolbook3: Schoolbook

	val textbookHeaderView: StudyTextBookHeader by bindView(R.id.study_textbook_header)
	val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.study_textbooks_swipe_layout)

	fun showTextbook() {
		textbookHeaderView.bindTextbook(textbook)
		setToolbarTitle(textbook.name)
	}

	var statistics: MutableList<CoursewareProgress> = ArrayList()

	fun openCourseware(courseware: Courseware2) {
		val paramsStore = bucketRegistry.createBucket()

		paramsStore.putEntity("schoolbook", schoolbook3)
		paramsStore.putEntity("courseware", courseware)

		// The first matching check wins, so a courseware that passes several checks opens in the
		// earlier activity. Kinds that match none give null and show the message instead.
		val intent = when {
			courseware.isTestPaper() -> intentFor<TestPaperActivity>(*paramsStore.getKeyPairs())
			courseware.isReference() -> intentFor<ReferenceActivity>(*paramsStore.getKeyPairs())
			courseware.isListenText() -> intentFor<ListenTextActivity>(*paramsStore.getKeyPairs())
			courseware.isSpeechText() -> intentFor<SpeechTextActivity>(*paramsStore.getKeyPairs())
			courseware.isRepeatText() -> intentFor<RepeatTextActivity>(*paramsStore.getKeyPairs())
			else -> null
		}
		if (intent != null)
			startActivityForResult(intent, 0)
		else
			showMessage("暂不支持此类型自学")
	}
}
