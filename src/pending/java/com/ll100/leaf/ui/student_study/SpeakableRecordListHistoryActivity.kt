/*
 * Lists saved speaking records for one courseware of a schoolbook and returns the one picked to
 * the caller. initialize reads both models from the intent extras and fetches the records in the
 * background. Back on the main thread it builds a SpeakableRecordAdapter. The adapter's click
 * callback puts the chosen record in the result intent under "speakableRecord", sets result code
 * 105 and finishes the activity.
 */
package com.ll100.leaf.ui.student_study

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import c.k.a.LayoutId
import com.ll100.bang_talk.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.SpeakableRecordsRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Schoolbook
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

@LayoutId(R.layout.activity_answer_sheet_history)
class SpeakableRecordListHistoryActivity : BaseActivity() {

  companion object {
    // Result code returned together with the chosen record
    val resultCode = 105
  }

  val recycleView: RecyclerView by bindView(R.id.answer_sheet_history_recycle)

  lateinit var schoolbook: Schoolbook
  lateinit var courseware: Courseware

  override fun initialize(savedInstanceState: Bundle?) {
    super.initialize(savedInstanceState)

    // Both extras are required. A missing bundle fails at the !!, and a missing or wrongly typed
    // entry fails its cast.
    val bundle = intent.extras!!
    schoolbook = bundle.getSerializable("schoolbook") as Schoolbook
    courseware = bundle.getSerializable("courseware") as Courseware
    updateTitle(courseware.name)

    invokeRequestBackground(SpeakableRecordsRequest().apply {
      this.prepare()
      this.withSchoolbook(this@SpeakableRecordListHistoryActivity.schoolbook)
      this.withCourseware(this@SpeakableRecordListHistoryActivity.courseware)
    }).observeOn(AndroidSchedulers.mainThread()).subscribe({
        var adapter = SpeakableRecordAdapter(it, courseware) {
          val retIntent = Intent()
          retIntent.putExtra("speakableRecord", it)
          setResult(SpeakableRecordListHistoryActivity.resultCode, retIntent)

          finish()
        }

        this.recycleView.adapter = adapter
        this.recycleView.layoutManager = LinearLayoutManager(this)
      }, { handleError(it) })
  }
}
